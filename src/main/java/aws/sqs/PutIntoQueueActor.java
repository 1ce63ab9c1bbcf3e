/*
 * Writes buckets of messages into one SQS queue in batches and splits the outcome into sent and
 * failed messages. Each message map's "body" value is sent under a fresh random entry id. Batches
 * are flushed at every 10 entries and once more for the remainder, and ids reported as failed are
 * mapped back to their source maps. The sender gets a copy of the bucket without the failed
 * messages, and the failed ones go to the father as a TryAgainMessageBucket. On a restart caused
 * by an AmazonServiceException, the bucket being processed is handed back for another attempt.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class PutIntoQueueActor extends UntypedActor {
    public static final String ACTOR_NAME = "put-into-queue-actor";

    private static final Logger logger = LoggerFactory.getLogger(PutIntoQueueActor.class);

    private final String queueUrl;
    private final Region region;
    private final ActorRef father;

    /**
     * Created in preStart and shut down in postStop. preRestart also calls postStop, and the
     * restarted instance builds a new client in its own preStart.
     */
    private AmazonSQS sqs;


    private PutIntoQueueActor(String queueUrl, Region region, ActorRef father) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.father = father;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof MessageBucket) {
            logger.info("onReceive() : receive message bucket and put into : " + queueUrl);
            MessageBucket messageBucket = (MessageBucket) message;
            List<SendMessageBatchRequestEntry> entryList = new ArrayList<>();
            // Maps each random entry id back to its source map, because SQS reports batch failures
            // only by entry id.
            Map<String, Map<String, String>> entryMessages = new HashMap<>();
            List<Map<String, String>> failedMessages = new ArrayList<>();
            for (Map<String, String> eachMessageMap : messageBucket.messages) {
                SendMessageBatchRequestEntry entry =
                        new SendMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessageMap.get("body"));
                entryList.add(entry);
                entryMessages.put(entry.getId(), eachMessageMap);
                // Ten entries is the SendMessageBatch limit. For example, 23 messages go out as
                // batches of 10, 10 and 3, with the last batch sent after the loop.
                if (entryList.size() == 10) {
                    SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(queueUrl, entryList);
                    for (BatchResultErrorEntry eachFailed : sqs.sendMessageBatch(sendMessageBatchRequest).getFailed()) {
                        failedMessages.add(entryMessages.get(eachFailed.getId()));
                    }
                    // Clearing keeps entryList at no more than 10 entries, while entryMessages
                    // keeps every id so failures in later batches still resolve.
                    entryList.clear();
                }
            }
            if (!entryList.isEmpty()) {
                SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(queueUrl, entryList);
                for (BatchResultErrorEntry eachFailed : sqs.sendMessageBatch(sendMessageBatchRequest).getFailed()) {
                    failedMessages.add(entryMessages.get(eachFailed.getId()));
                }
            }
            //reply to the sender with the messages that were put, the failed ones to the try again list
            MessageBucket sendedBucket = new MessageBucket(messageBucket);
            // The copies hold new HashMap objects, so removeAll and retainAll match maps by equal
            // keys and values, not by identity.
            sendedBucket.messages.removeAll(failedMessages);
            // The reply goes to whoever sent the bucket. The copy keeps the original bucketId, so
            // both the sent and failed parts can be matched to their source bucket.
            getSender().tell(sendedBucket, getSelf());
            if (!failedMessages.isEmpty()) {
                MessageBucket failedBucket = new MessageBucket(messageBucket);
                failedBucket.messages.retainAll(failedMessages);
                father.tell(new PutIntoQueueMaster.TryAgainMessageBucket(failedBucket), getSelf());
            }
        } else unhandled(message);
    }

    public static Props props(final String urlQueue, final Region regionInsideAWS, final ActorRef whoIsTheFather) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new PutIntoQueueActor(urlQueue, regionInsideAWS, whoIsTheFather);
            }
        });
    }


    @Override
    public void preStart() {
        logger.debug("preStart() : initialize AWS Client");
        sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        // Only the MessageBucket branch calls SQS, so an AmazonServiceException means the failing
        // message was a MessageBucket, which makes the cast below hold.
        if (reason instanceof AmazonServiceException && message.isDefined()) {
            logger.info("preRestart() : " + reason + " put message back into mailbox");
            MessageBucket bucket = (MessageBucket) message.get();
            PutIntoQueueMaster.TryAgainMessageBucket tryAgainMessageBucket =
                    new PutIntoQueueMaster.TryAgainMessageBucket(bucket);
            // The father is told about the bucket, and the bucket is also put back into this
            // actor's own mailbox, which survives the restart. It is sent with the father as
            // sender, so the reply after the retry goes to the father.
            father.tell(tryAgainMessageBucket, getSelf());
            getSelf().tell(bucket, father);
        }
        // Overriding preRestart replaces the default hook, so the client is shut down here
        // explicitly.
        postStop();
    }

    @Override
    public void postStop() {
        sqs.shutdown();
    }

    /**
     * Represent a bucket of messages to put inside SQS;
     */
    public static class MessageBucket {
        public final String queueName;
        /**
         * Random for each new bucket. The copy constructor keeps it, so every copy derived from a
         * bucket carries the same id.
         */
        public final String bucketId;
        public final List<Map<String, String>> messages;

        public MessageBucket(List<Map<String, String>> messages, String queueName) {
            this.bucketId = UUID.randomUUID().toString();
            this.messages = new ArrayList<>();
            for (Map<String, String> eachMap : messages) {
                // Each map is copied into a new HashMap, so later changes to the caller's maps do
                // not alter the bucket.
                Map<String, String> tmpMap = new HashMap<>(eachMap);
                this.messages.add(tmpMap);
            }
            this.queueName = queueName;
        }

        /**
         * Copy with the same queueName and bucketId and fresh maps, used to derive the sent and
         * failed subsets without changing the received bucket.
         */
        public MessageBucket(MessageBucket origin) {
            this.queueName = origin.queueName;
            this.bucketId = origin.bucketId;
            this.messages = new ArrayList<>();
            for (Map<String, String> eachMap : origin.messages) {
                Map<String, String> tmpMap = new HashMap<>(eachMap);
                this.messages.add(tmpMap);
            }
        }

        @Override
        public String toString() {
            StringBuilder messagesStringBuilder = new StringBuilder("[");
            for (Map<String, String> eachMap : messages) {
                // Only the receiptHandle and body keys are printed; any other keys in each map are
                // left out.
                messagesStringBuilder.append("[receip=").append(eachMap.get("receiptHandle")).append(",");
                messagesStringBuilder.append("body=").append(eachMap.get("body")).append("],");
            }
            messagesStringBuilder.append("]");
            return "MessageBucket{" +
                    "bucketId='" + bucketId + '\'' +
                    ", messages=" + messagesStringBuilder.toString() +
                    '}';
        }
    }


}
