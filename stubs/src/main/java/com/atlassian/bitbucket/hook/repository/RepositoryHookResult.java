// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A hook's answer: accepted, or rejected with its vetoes.
 */
public class RepositoryHookResult {

    /**
     * In this stub, vetoes are this nested Veto type, while in the Bitbucket API getVetoes gives
     * RepositoryHookVeto objects.
     */
    private final List<Veto> vetoes;

    private RepositoryHookResult(List<Veto> vetoes) {
        this.vetoes = Collections.unmodifiableList(vetoes);
    }

    public static RepositoryHookResult accepted() {
        return new Builder().build();
    }

    public static RepositoryHookResult rejected(String summaryMessage, String detailedMessage) {
        return new Builder().veto(summaryMessage, detailedMessage).build();
    }

    public boolean isAccepted() {
        return vetoes.isEmpty();
    }

    public List<Veto> getVetoes() {
        return vetoes;
    }

    public static class Builder {

        private final List<Veto> vetoes = new ArrayList<>();

        public Builder veto(String summaryMessage, String detailedMessage) {
            vetoes.add(new Veto(summaryMessage, detailedMessage));
            return this;
        }

        public RepositoryHookResult build() {
            return new RepositoryHookResult(new ArrayList<>(vetoes));
        }
    }

    /**
     * One reason for a rejection.
     */
    public static class Veto {

        private final String summaryMessage;
        private final String detailedMessage;

        private Veto(String summaryMessage, String detailedMessage) {
            this.summaryMessage = summaryMessage;
            this.detailedMessage = detailedMessage;
        }

        public String getSummaryMessage() {
            return summaryMessage;
        }

        public String getDetailedMessage() {
            return detailedMessage;
        }
    }
}
