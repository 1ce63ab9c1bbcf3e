/*
 * Deletes batches of SQS messages for a master actor and reports which deletions worked. A
 * MessageDropBucket arrives holding body and receipt-handle maps. onReceive sends the receipt
 * handles to SQS in delete batches of at most ten. It then replies to the sender with a copy of
 * the bucket minus the failed messages, and sends the failed remainder to the father actor as a
 * TryDeleteAgainMessageBucket. The SQS client is built in preStart and shut down in postStop, and
 * preRestart resubmits a bucket whose handling threw an AmazonServiceException.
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
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * This class implements actor, who delete messages from SQS queue.
 *
 */
public class DeleteFromQueueActor extends UntypedActor {

    public static final String ACTOR_NAME = "delete-from-queue-actor";

    private static final Logger logger = LoggerFactory.getLogger(DeleteFromQueueActor.class);
    /**
     * Full queue URL used in every batch request; the master resolves it before it creates any
     * worker.
     */
    private final String queueUrl;
    private final Region region;
    /**
     * Actor that gets retry notices for failed deletions and that becomes the reply target when
     * preRestart resubmits a bucket; the master passes itself here.
     */
    private final ActorRef father;
    /**
     * Created in preStart and shut down in postStop, so it is null until the actor has started.
     */
    private AmazonSQS sqs;

    /**
     * Create actor
     *
     * @param queueUrl url of queue in AWS
     * @param region  region in AWS
     * @param father  parent who will retry to delete unsuccessful message.
     */
    private DeleteFromQueueActor(String queueUrl, Region region, ActorRef father) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.father = father;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof MessageDropBucket) {
            logger.info("onReceive() : receive MessageDropBucket bucket");
            MessageDropBucket messageBucket = (MessageDropBucket) message;

            List<DeleteMessageBatchRequestEntry> entryList = new ArrayList<>();
            // Maps each random batch-entry id back to its message map, so the ids that SQS lists
            // as failed can be turned back into messages.
            Map<String, Map<String, String>> entryMessages = new HashMap<>();
            List<Map<String, String>> failedMessages = new ArrayList<>();

            for (Map<String, String> eachMessageMap : messageBucket.messages) {
                // The entry id only has to be unique within one batch request; a random UUID meets
                // that and is the key into entryMessages.
                DeleteMessageBatchRequestEntry entry = new DeleteMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessageMap.get("receiptHandle"));
                entryList.add(entry);
                entryMessages.put(entry.getId(), eachMessageMap);

                // SQS accepts at most ten entries per delete batch, so a full batch is sent at
                // once; with 23 messages the loop sends two batches of ten and the last three go
                // out after the loop.
                if (entryList.size() == 10) {
                    DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(this.queueUrl, entryList);
                    // Only entries reported as failed are recorded here; an exception from the
                    // call itself propagates instead, and the supervisor restart then goes through
                    // preRestart.
                    for (BatchResultErrorEntry eachFailed : sqs.deleteMessageBatch(deleteMessageBatchRequest).getFailed()) {
                        failedMessages.add(entryMessages.get(eachFailed.getId()));
                    }
                    entryList.clear();
                }
            }

            if (!entryList.isEmpty()) {
                DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(this.queueUrl, entryList);
                for (BatchResultErrorEntry eachFailed : sqs.deleteMessageBatch(deleteMessageBatchRequest).getFailed()) {
                    failedMessages.add(entryMessages.get(eachFailed.getId()));
                }
            }

            logger.info("onReceive() : delete message bucket back like successful message");
            // The copy keeps the bucketId, which is how the master matches the reply to the bucket
            // it sent; removeAll and retainAll compare maps by content, so identical maps are
            // removed or kept together.
            MessageDropBucket deletedBucket = new MessageDropBucket(messageBucket);
            deletedBucket.messages.removeAll(failedMessages);
            // The success reply goes out before the retry notice; when the sender is also the
            // father, as with the master, the master clears the bucket's retry entry first and
            // then records the failed part, so the failures stay recorded.
            getSender().tell(deletedBucket, getSelf());
            if (!failedMessages.isEmpty()) {
                MessageDropBucket failedBucket = new MessageDropBucket(messageBucket);
                failedBucket.messages.retainAll(failedMessages);
                this.father.tell(new DeleteFromQueueMaster.TryDeleteAgainMessageBucket(failedBucket), getSelf());
            }
        } else {
            unhandled(message);
        }
    }

    /**
     * The master builds a round-robin router from these props, so every routee gets the same
     * queue, region and father.
     */
    public static Props props(final String urlQueue, final Region regionInsideAWS, final ActorRef whoIsTheFather) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new DeleteFromQueueActor(urlQueue, regionInsideAWS, whoIsTheFather);
            }
        });
    }

    @Override
    public void preStart() {
        logger.debug("preStart() : initialize AWS Client");
        // Credentials come from a properties file on the classpath; a new client is built on each
        // start, including the start after a restart.
        this.sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        this.sqs.setRegion(this.region);
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        // Only an SQS service failure triggers resubmission; on other failures the actor restarts
        // and the failing message is dropped.
        if (reason instanceof AmazonServiceException && message.isDefined()) {
            logger.info("preRestart() : " + reason + " put message back into mailbox");
            MessageDropBucket bucket = (MessageDropBucket) message.get();
            DeleteFromQueueMaster.TryDeleteAgainMessageBucket tryAgainMessageBucket = new DeleteFromQueueMaster.TryDeleteAgainMessageBucket(bucket);

            // The father records the bucket for retry, and the bucket goes back into this actor's
            // mailbox with the father as sender; the restarted instance retries it, and its
            // success reply reaches the father, which removes the retry entry by bucketId.
            this.father.tell(tryAgainMessageBucket, getSelf());

            getSelf().tell(bucket, this.father);
        }
        // Overriding preRestart replaces the default stop step, so postStop is called here to shut
        // down the old client before the new instance builds its own.
        postStop();
    }

    @Override
    public void postStop() {
        this.sqs.shutdown();
    }

    /**
     * This class represents message for delete actor.
     */
    public static class MessageDropBucket {
        /**
         * Random in the list constructor but carried over by the copy constructor, so every copy
         * of a bucket shares one id.
         */
        public final String bucketId;

        // we need deep copy to send object around Actor system.
        public final List<Map<String, String>> messages;

        // we need to know for which queue this bucket
        public final String queueName;

        /**
         * Copies each map into a new HashMap, so later changes to the caller's list, such as the
         * master clearing its batch list, leave the bucket untouched.
         */
        public MessageDropBucket(List<Map<String, String>> messages, String queueName) {
            this.bucketId = UUID.randomUUID().toString();
            this.messages = new ArrayList<Map<String, String>>();
            for (Map<String, String> eachMap : messages) {
                Map<String, String> tmpMap = new HashMap<String, String>(eachMap);

                this.messages.add(tmpMap);
            }
            this.queueName = queueName;
        }

        public MessageDropBucket(MessageDropBucket origin) {
            this.bucketId = origin.bucketId;
            this.messages = new ArrayList<Map<String, String>>();
            for (Map<String, String> eachMap : origin.messages) {
                Map<String, String> tmpMap = new HashMap<String, String>(eachMap);

                this.messages.add(tmpMap);
            }
            this.queueName = origin.queueName;
        }

        @Override
        public String toString() {
            // Only the receipt handle and the body of each message are printed; other map entries
            // are left out.
            StringBuilder messagesStringBuilder = new StringBuilder("[");
            for (Map<String, String> eachMap : this.messages) {
                messagesStringBuilder.append("[receip=");
                messagesStringBuilder.append(eachMap.get("receiptHandle"));
                messagesStringBuilder.append(",body=");
                messagesStringBuilder.append(eachMap.get("body"));
                messagesStringBuilder.append("],");
            }
            messagesStringBuilder.append("]");
            return "MessageDropBucket{" +
                    "bucketId='" + bucketId + '\'' +
                    ", messages=" + messagesStringBuilder.toString() +
                    '}';
        }
    }
}
