/*
 * Shared SQS helpers for the tests: one static client and region, unique queue names and ordered
 * ids, and polling reads built on await. Actors create queues and store or move messages in the
 * background, so url, receive and the tests' own checks poll through await. await retries its
 * condition every 200 ms and fails the test with an AssertionError after 30 s.
 */
package aws.sqs;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Reads the queues back for the tests, with a client set up as the actors set up theirs. */
class Queues {

    /**
     * A Regions enum constant name: the static block resolves it with valueOf, and the tests pass
     * the same string to the actors.
     */
    static final String REGION = "US_EAST_1";

    static final AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());

    static {
        sqs.setRegion(Region.getRegion(Regions.valueOf(REGION)));
    }

    static String freshName(String prefix) {
        // A random suffix gives every test its own queue, so messages left from earlier runs are
        // never counted.
        return prefix + "-" + UUID.randomUUID();
    }

    static List<String> ids(String prefix, int howMany) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < howMany; i++) {
            // The zero padding keeps string order equal to creation order, e.g. ids("id", 12)
            // gives "id-00" to "id-11", so a sorted list of bodies equals the list from ids as
            // long as there are at most 100.
            ids.add(String.format("%s-%02d", prefix, i));
        }
        return ids;
    }

    // Waits for the actors to create the queue.
    static String url(String queueName) {
        // getQueueUrl throws QueueDoesNotExistException until the queue exists; await turns that
        // into polling.
        await(() -> {
            try {
                sqs.getQueueUrl(queueName);
                return true;
            } catch (QueueDoesNotExistException e) {
                return false;
            }
        });
        // Looked up a second time because the lambda can only return a boolean.
        return sqs.getQueueUrl(queueName).getQueueUrl();
    }

    // Visible and in-flight messages of the queue.
    static int count(String queueUrl) {
        Map<String, String> attributes = sqs.getQueueAttributes(queueUrl,
                Arrays.asList("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")).getAttributes();
        // Both attributes are approximate; their sum counts every message not yet deleted, whether
        // visible or in flight. parseInt throws if an attribute is missing.
        return Integer.parseInt(attributes.get("ApproximateNumberOfMessages"))
                + Integer.parseInt(attributes.get("ApproximateNumberOfMessagesNotVisible"));
    }

    static List<Message> receive(String queueUrl, int howMany) {
        List<Message> messages = new ArrayList<>();
        await(() -> {
            // Each poll asks for up to ten messages and keeps what earlier polls got, so the
            // result can hold more than howMany. Received messages are not deleted; they stay in
            // flight.
            messages.addAll(sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages());
            return messages.size() >= howMany;
        });
        return messages;
    }

    static List<String> bodies(List<Message> messages) {
        List<String> bodies = new ArrayList<>();
        for (Message message : messages) {
            bodies.add(message.getBody());
        }
        // Natural order, so comparisons do not depend on the order SQS delivers in.
        bodies.sort(null);
        return bodies;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that holds at once never
            // sleeps.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
