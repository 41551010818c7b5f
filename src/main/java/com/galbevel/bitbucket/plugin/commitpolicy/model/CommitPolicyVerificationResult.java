/*
 * Holds the verdict of a commit policy check as an accepted, rejected or error type with a
 * message. The private constructor means every instance comes from one of the three static
 * factories.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.model;

import org.apache.commons.lang.StringUtils;

/**
 * Model for the result of the commit policy
 * 
 */
public class CommitPolicyVerificationResult
{
    public enum Type
    {
        ACCEPTED,
        REJECTED,
        ERROR
    }
    
    private Type type;
    
    private String message;
    
    public static CommitPolicyVerificationResult accepted(String message)
    {
        return new CommitPolicyVerificationResult(Type.ACCEPTED, message);
    }
    
    public static CommitPolicyVerificationResult rejected(String message)
    {
        return new CommitPolicyVerificationResult(Type.REJECTED, message);
    }
    
    public static CommitPolicyVerificationResult error(String message)
    {
        return new CommitPolicyVerificationResult(Type.ERROR, message);
    }

    private CommitPolicyVerificationResult(Type type, String message)
    {
        super();
        this.type = type;
        // A null message becomes the empty string, so getMessage never returns null and toString
        // of an error with no message prints "ERROR " rather than "ERROR null".
        this.message = StringUtils.defaultString(message, "");
    }

    /**
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }
    
    @Override
    public String toString()
    {
        return String.format("%s %s", this.type, this.message);
    }
}
