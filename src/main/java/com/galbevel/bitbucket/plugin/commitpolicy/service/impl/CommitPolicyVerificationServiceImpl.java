/*
 * Posts the commit JSON to the commit policy REST endpoint over the application link and turns the
 * reply into a CommitPolicyVerificationResult. A 2xx reply with a non-blank body is read as JSON:
 * its "ok" flag chooses accepted or rejected, and "rejectionMessageFormatted" becomes the message.
 * Any other reply is tried as the same JSON, then as XML, then turned into a status-based error
 * message. When the template reports a failure, the result is an error carrying the template's
 * message.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.galbevel.bitbucket.plugin.commitpolicy.model.CommitPolicyVerificationResult;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitPolicyVerificationService;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.CommitPolicyRestHandler;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.CommitPolicyRestTemplate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Component
public class CommitPolicyVerificationServiceImpl implements CommitPolicyVerificationService
{
    private static Logger log = Logger.getLogger(CommitPolicyVerificationServiceImpl.class);

    @Override
    public CommitPolicyVerificationResult verify(ApplicationLink appLink, int commitPolicyId, String commitAsJson)
    {
        log.debug(String.format("JSON compiled:\n%s", commitAsJson));

        // For commitPolicyId 42, this posts to
        // /rest/commit-policy/1.0/commit-policy/42/verification.
        return CommitPolicyRestTemplate.execute(appLink, String.format(
                    "/rest/commit-policy/1.0/commit-policy/%d/verification", commitPolicyId),
                    Request.MethodType.POST, commitAsJson,
                    new CommitPolicyRestHandler<CommitPolicyVerificationResult>()
                    {
                        @Override
                        public CommitPolicyVerificationResult success(Response response) throws ResponseException
                        {
                            String returnedString = response.getResponseBodyAsString();

                            // success checks the status itself. A 2xx reply with a blank body also
                            // takes the error path below.
                            boolean remoteCallSuccessful = 200 <= response.getStatusCode() && response.getStatusCode() < 300;

                            log.debug(String.format("Verification result received:\n%s", returnedString));

                            if (remoteCallSuccessful && StringUtils.isNotBlank(returnedString))
                            {
                                // This parse has no fallback, so a malformed body or a missing
                                // field raises an exception out of success.
                                return parseJsonVerificationResult(returnedString);
                            }
                            // An error happened
                            CommitPolicyVerificationResult result = parseErrorMessageFromResponse(response);
                            log.error(result.getMessage());
                            return result;
                        }

                        @Override
                        public CommitPolicyVerificationResult failure(Throwable e, String message)
                        {
                            // The verdict becomes an error carrying the message the template
                            // passes in.
                            return CommitPolicyVerificationResult.error(message);
                        }
                    });
    }

    private static CommitPolicyVerificationResult parseJsonVerificationResult(String rawResponseString)
    {
        JsonElement json = new JsonParser().parse(rawResponseString);

        // "rejectionMessageFormatted" must be present even for an accepted result. If it is
        // absent, get returns null and the call throws.
        String rejectionMessageFormatted = json.getAsJsonObject().get("rejectionMessageFormatted").getAsString();

        return json.getAsJsonObject().get("ok").getAsBoolean() ? CommitPolicyVerificationResult
            .accepted(rejectionMessageFormatted) : CommitPolicyVerificationResult.rejected(rejectionMessageFormatted);
    }

    private static CommitPolicyVerificationResult parseErrorMessageFromResponse(Response response)
            throws ResponseException
    {
        try
        {
            // A non-2xx reply carrying a normal verification body still yields accepted or
            // rejected.
            return parseJsonVerificationResult(response.getResponseBodyAsString());
        }
        catch (Exception e)
        {
            // When the response cannot be parsed as JSON, then try to parse it as XML
            try
            {
                // extract the "message" XML tag as the error message
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // reject DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // The DOCTYPE feature is set on the factory before the builder is created, so it
                // applies to this parse.
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The body must have a root "status" element with a "message" child. For example,
                // <status><message>Not found</message></status> yields an error with message "Not
                // found".
                Document document = builder.parse(response.getResponseBodyAsStream());
                XPath xPath = XPathFactory.newInstance().newXPath();
                // If no such node exists, evaluate returns null and getTextContent throws, which
                // sends control to the status-based fallback.
                String message =
                        ((Node) xPath.compile("/status/message").evaluate(document, XPathConstants.NODE))
                                .getTextContent();
                return CommitPolicyVerificationResult.error(message);
            }
            catch (Exception e1)
            {
                // When both XML and JSON parsing fails, determine if the plugin is not installed
                if (response.getStatusCode() == 404)
                {
                    // A 404 that is neither JSON nor XML is reported as the plugin being absent.
                    return CommitPolicyVerificationResult
                        .error("Commit Policy Plugin for Jira is either not installed or disabled");
                }
                // Otherwise, return the full response body
                String httpResponseStatus =
                        String.format("%s (status: %s)", response.getResponseBodyAsString(), response.getStatusCode());
                // For body "oops" with status 500, the message reads "Commit Policy Plugin for
                // Jira failed to process the HTTP request: oops (status: 500). Check the Jira
                // log."
                String message =
                        String
                            .format("Commit Policy Plugin for Jira failed to process the HTTP request: %s. Check the Jira log.",
                                httpResponseStatus);
                return CommitPolicyVerificationResult.error(message);
            }
        }
    }
}
