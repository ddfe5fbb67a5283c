package com.cyritro.standin.cloud;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Amazon SNS (query protocol, XML replies): topics with their subscriptions,
 * platform endpoints of push applications, Subscribe (an e-mail subscription waits for
 * confirmation: its confirmation link is written to the log, again at each Subscribe while it is
 * pending; SMS and application subscriptions are confirmed at once), ConfirmSubscription, ListSubscriptionsByTopic, Unsubscribe and CreateTopic.
 */
final class SnsService {
    private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    private static final String ACCOUNT = "000000000000";

    private final StandInLog log;
    private final URI endpoint;
    private final Map<String, List<Subscription>> topics = new LinkedHashMap<>();
    private final Map<String, String> endpointsByToken = new LinkedHashMap<>();

    private static final class Subscription {
        final String arn;
        final String protocol;
        final String endpoint;
        final String token = UUID.randomUUID().toString().replace("-", "");
        boolean confirmed;

        Subscription(String topicArn, String protocol, String endpoint) {
            this.arn = topicArn + ":" + UUID.randomUUID();
            this.protocol = protocol;
            this.endpoint = endpoint;
        }
    }

    SnsService(StandInLog log, URI endpoint) {
        this.log = log;
        this.endpoint = endpoint;
    }

    synchronized String createTopic(String name) {
        String arn = "arn:aws:sns:us-east-1:" + ACCOUNT + ":" + name;
        if (topics.putIfAbsent(arn, new ArrayList<>()) == null) {
            log.line("sns: topic " + arn + " created");
        }
        return arn;
    }

    synchronized String handle(Map<String, String> p) {
        String action = p.get("Action");
        switch (action) {
            case "CreateTopic":
                return response(action, "<TopicArn>" + xml(createTopic(required(p, "Name"))) + "</TopicArn>");
            case "CreatePlatformEndpoint": {
                String app = required(p, "PlatformApplicationArn");
                String token = required(p, "Token");
                String arn = endpointsByToken.get(app + " " + token);
                if (arn == null) {
                    arn = app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                    endpointsByToken.put(app + " " + token, arn);
                    log.line("sns: platform endpoint " + arn + " for token " + token);
                }
                return response(action, "<EndpointArn>" + xml(arn) + "</EndpointArn>");
            }
            case "Subscribe": {
                List<Subscription> subs = topic(required(p, "TopicArn"));
                String protocol = required(p, "Protocol");
                String to = required(p, "Endpoint");
                Subscription sub = null;
                for (Subscription s : subs) {
                    if (s.protocol.equals(protocol) && s.endpoint.equals(to)) {
                        sub = s;
                    }
                }
                boolean added = sub == null;
                if (added) {
                    sub = new Subscription(p.get("TopicArn"), protocol, to);
                    sub.confirmed = !protocol.equals("email") && !protocol.equals("email-json");
                    subs.add(sub);
                }
                if (!sub.confirmed) {
                    log.line("sns: confirm the subscription of " + to + " to " + p.get("TopicArn") + " at "
                            + endpoint + "/?Action=ConfirmSubscription&TopicArn=" + enc(p.get("TopicArn")) + "&Token=" + sub.token);
                } else if (added) {
                    log.line("sns: " + protocol + " " + to + " subscribed to " + p.get("TopicArn"));
                }
                String arn = sub.confirmed ? sub.arn : "pending confirmation";
                return response(action, "<SubscriptionArn>" + xml(arn) + "</SubscriptionArn>");
            }
            case "ConfirmSubscription": {
                for (Subscription s : topic(required(p, "TopicArn"))) {
                    if (s.token.equals(required(p, "Token"))) {
                        s.confirmed = true;
                        log.line("sns: " + s.protocol + " " + s.endpoint + " confirmed");
                        return response(action, "<SubscriptionArn>" + xml(s.arn) + "</SubscriptionArn>");
                    }
                }
                throw new Fault(400, "InvalidParameter", "Invalid token");
            }
            case "ListSubscriptionsByTopic": {
                String topicArn = required(p, "TopicArn");
                List<Subscription> subs = topic(topicArn);
                int from = p.containsKey("NextToken") ? Integer.parseInt(p.get("NextToken")) : 0;
                StringBuilder members = new StringBuilder("<Subscriptions>");
                for (int i = from; i < Math.min(subs.size(), from + 100); i++) {
                    Subscription s = subs.get(i);
                    members.append("<member><TopicArn>").append(xml(topicArn)).append("</TopicArn><Protocol>")
                            .append(xml(s.protocol)).append("</Protocol><SubscriptionArn>")
                            .append(xml(s.confirmed ? s.arn : "PendingConfirmation")).append("</SubscriptionArn><Owner>")
                            .append(ACCOUNT).append("</Owner><Endpoint>").append(xml(s.endpoint)).append("</Endpoint></member>");
                }
                members.append("</Subscriptions>");
                if (subs.size() > from + 100) {
                    members.append("<NextToken>").append(from + 100).append("</NextToken>");
                }
                return response(action, members.toString());
            }
            case "Unsubscribe": {
                String arn = required(p, "SubscriptionArn");
                for (List<Subscription> subs : topics.values()) {
                    for (Subscription s : subs) {
                        if (s.arn.equals(arn)) {
                            subs.remove(s);
                            log.line("sns: " + s.protocol + " " + s.endpoint + " unsubscribed");
                            return response(action, null);
                        }
                    }
                }
                throw new Fault(404, "NotFound", "Subscription does not exist");
            }
            default:
                throw new Fault(400, "InvalidAction", "Unsupported action " + action);
        }
    }

    private List<Subscription> topic(String arn) {
        List<Subscription> subs = topics.get(arn);
        if (subs == null) {
            throw new Fault(404, "NotFound", "Topic does not exist");
        }
        return subs;
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) {
            throw new Fault(400, "InvalidParameter", "Invalid parameter: " + name);
        }
        return v;
    }

    private static String response(String action, String result) {
        return "<" + action + "Response xmlns=\"" + NS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>";
    }

    static String error(Fault f) {
        return "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + xml(f.type) + "</Code><Message>"
                + xml(f.getMessage()) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
