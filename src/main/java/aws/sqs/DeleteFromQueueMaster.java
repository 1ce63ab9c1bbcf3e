/*
 * Coordinates deleting SQS messages from one named queue through a pool of worker actors and
 * reports the outcome. preStart resolves or creates the queue URL, starts a round-robin router of
 * DeleteFromQueueActor workers and subscribes to dead letters. Delete requests are cut into
 * buckets of up to ten messages, and each bucket is tracked by bucketId until a worker replies.
 * Replies, retry notices and dead-lettered buckets update the counters and arm a 15-minute receive
 * timeout. When that timeout fires, a DeleteFromQueueReport goes to the result actor and the
 * tracking state is cleared for the next run.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;
import akka.japi.Function;
import akka.routing.RoundRobinRouter;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.concurrent.duration.Duration;

/**
 * This actor manage actors who delete messages from SQS queue.
 *
 */
public class DeleteFromQueueMaster extends UntypedActor {

    public static final String ACTOR_NAME = "delete-from-queue-master";
    private static final String DELETE_ROUTER_NAME = "delete-messages-router";
    private static final Logger logger = LoggerFactory.getLogger(DeleteFromQueueMaster.class);
    private final String queueName;
    private final Region region;
    private final int numberOfChilds;
    private ActorRef router;
    private ActorRef whoAreInterestedInResult;
    /*
        Field for collect report about message send
     */
    private Set<String> sendedToDeletedBucketIds = new HashSet<String>();
    /**
     * -1 marks that no delete request has arrived since the last report; the first request of a
     * run sets it.
     */
    private long startTime = -1L;
    private long successfulDeletedAmount = 0L;
    /**
     * Message count for each outstanding bucketId, used to turn the ids still unanswered at
     * timeout into a message count.
     */
    private Map<String, Integer> sendedToDeleteMessageMap = new HashMap<String, Integer>();
    /**
     * Buckets that workers reported as failed or that were found among dead letters, keyed by
     * bucketId; a later success reply with the same id removes the entry, and whatever remains
     * goes into the final report.
     */
    private Map<String, DeleteFromQueueActor.MessageDropBucket> tryAgainMessageBucketMap = new HashMap<>();

    /**
     * Quiet period after the last worker reply, retry notice or dead letter before the final
     * report is sent.
     */
    private static final int HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN = 15; // minutes
    private static SupervisorStrategy supervisorStrategyForRouter;

    static {
        // Applies to each worker on its own: any Exception restarts that worker, other Throwables
        // such as Errors go up to this master, and more than 15 restarts of one worker within a
        // minute stop it.
        supervisorStrategyForRouter = new OneForOneStrategy(15, Duration.create(1, TimeUnit.MINUTES), new Function<Throwable, SupervisorStrategy.Directive>() {
            @Override
            public SupervisorStrategy.Directive apply(Throwable t) {
                if (t instanceof Exception) {
                    return SupervisorStrategy.restart();
                } else {
                    return SupervisorStrategy.escalate();
                }
            }
        });
    }

    /**
     * Create actor
     *
     * @param nameQueue           name of queue in AWS
     * @param regionName         region in AWS
     * @param numberOfChilds      how many workers we create
     * @param whoAreWaitingResult actors who waiting on report about queue reading/delete
     */
    private DeleteFromQueueMaster(String nameQueue, String regionName, int numberOfChilds, ActorRef whoAreWaitingResult) {
        this.queueName = nameQueue;
        // Regions.valueOf expects an enum constant name, so an unknown name throws
        // IllegalArgumentException when the actor is created.
        this.region = Region.getRegion(Regions.valueOf(regionName));
        this.numberOfChilds = numberOfChilds;
        this.whoAreInterestedInResult = whoAreWaitingResult;
    }

    public static Props props(final String nameQueue, final String nameRegion, final int howManyWorkers, final ActorRef whoAreWaitingResult) {
        // Rejects a null or empty queue or region name, a worker count below one, or a null result
        // actor with IllegalArgumentException before any actor is created.
        if (nameQueue != null && !nameQueue.isEmpty() && howManyWorkers > 0 && nameRegion != null && !nameRegion.isEmpty() && whoAreWaitingResult != null) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new DeleteFromQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
                }
            });
        } else {
            throw new IllegalArgumentException("Could not initialize master with nameQueue : " + nameQueue + " inside region : " + nameRegion + " and howManyWorkers : " + howManyWorkers);
        }
    }

    @Override
    public void preStart() {
        logger.debug("preStart() : Initialize Amazon SQS");
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(this.region);

        String queueUrl = null;
        // The first listed URL that ends in a slash followed by the queue name is used.
        for (String eachUrl : sqs.listQueues().getQueueUrls()) {
            if (eachUrl.endsWith("/" + this.queueName)) {
                queueUrl = eachUrl;
                logger.debug("preStart() : Found queue with url : " + queueUrl);
                break;
            }
        }

        // With no matching queue the queue is created, so the workers always get a URL.
        if (queueUrl == null) {
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(this.queueName);
            queueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
            logger.debug("preStart() : Create new queue with url : " + queueUrl);
        }

        // This client is only needed to resolve the URL; each worker builds its own.
        sqs.shutdown();
        logger.debug("preStart() : initialize router with workers : subscribe to dead letters");
        // Workers get this actor as father, and buckets reach the router with this actor as
        // sender, so both success replies and retry notices come back here.
        this.router = getContext().actorOf(DeleteFromQueueActor.props(queueUrl, this.region, getSelf()).withRouter(new RoundRobinRouter(this.numberOfChilds).withSupervisorStrategy(supervisorStrategyForRouter)), DELETE_ROUTER_NAME);
        // Dead letters from the whole actor system arrive here, which is why onReceive checks the
        // queue name of each dead-lettered bucket.
        getContext().system().eventStream().subscribe(getSelf(), DeadLetter.class);
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        // empty implementation keeps the router and its workers alive on restart
    }

    @Override
    public void postRestart(Throwable reason) {
        // The default postRestart would call preStart and create a second child under the same
        // router name while the old router is still alive, so the existing router is looked up
        // instead; fields start fresh in the new instance, so the tracking state begins empty.
        logger.info("postRestart() : fetch router with workers from context");
        this.router = getContext().getChild(DELETE_ROUTER_NAME);
        // kill timeout mechanism.
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof DeleteTheseMessages) {
            logger.info("onReceive() : receive DeleteTheseMessages : start send buckets to workers");
            // Set only by the first request of a run, so the reported time spans from the first
            // request to the timeout report.
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            }

            DeleteTheseMessages deleteTheseMessages = (DeleteTheseMessages) message;

            // Only the body and the receipt handle are kept from each input map.
            List<Map<String, String>> butchMessages = new ArrayList<>();

            for (Map<String, String> eachMessage : deleteTheseMessages.messageList) {
                Map<String, String> tmpMap = new HashMap<String, String>();
                tmpMap.put("body", eachMessage.get("body"));
                tmpMap.put("receiptHandle", eachMessage.get("receiptHandle"));
                butchMessages.add(tmpMap);

                // Buckets of ten match the workers' batch size; 23 messages become buckets of 10,
                // 10 and 3. Clearing the list afterwards is harmless because the bucket
                // constructor has already copied it.
                if (butchMessages.size() == 10) {
                    DeleteFromQueueActor.MessageDropBucket deleteMessageBucket = new DeleteFromQueueActor.MessageDropBucket(butchMessages, this.queueName);
                    this.router.tell(deleteMessageBucket, getSelf());
                    // Each bucket is tracked by id, together with its message count, until a
                    // success reply arrives.
                    this.sendedToDeletedBucketIds.add(deleteMessageBucket.bucketId);
                    this.sendedToDeleteMessageMap.put(deleteMessageBucket.bucketId, deleteMessageBucket.messages.size());
                    butchMessages.clear();
                }
            }

            if (!butchMessages.isEmpty()) {
                DeleteFromQueueActor.MessageDropBucket deleteMessageBucket = new DeleteFromQueueActor.MessageDropBucket(butchMessages, this.queueName);
                this.router.tell(deleteMessageBucket, getSelf());
                this.sendedToDeletedBucketIds.add(deleteMessageBucket.bucketId);
                this.sendedToDeleteMessageMap.put(deleteMessageBucket.bucketId, deleteMessageBucket.messages.size());
            }
            // The logged amount is the number of buckets still outstanding in this run, not only
            // those from this request.
            logger.info("onReceive() : finish sending AWS delete messages to workers : amount : " + this.sendedToDeletedBucketIds.size());
        } else if (message instanceof DeleteTheseAWSMessages) {
            logger.info("onReceive() : receive DeleteTheseAWSMessages : start send buckets to workers");
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            }

            DeleteTheseAWSMessages deleteTheseAWSMessages = (DeleteTheseAWSMessages) message;

            List<Map<String, String>> butchMessages = new ArrayList<>();

            // Same bucketing as for DeleteTheseMessages, but the body and receipt handle come from
            // the SDK Message objects.
            for (Message eachAwsMessage : deleteTheseAWSMessages.awsMessageList) {
                Map<String, String> tmpMap = new HashMap<String, String>();
                tmpMap.put("body", eachAwsMessage.getBody());
                tmpMap.put("receiptHandle", eachAwsMessage.getReceiptHandle());
                butchMessages.add(tmpMap);

                if (butchMessages.size() == 10) {
                    DeleteFromQueueActor.MessageDropBucket deleteMessageBucket = new DeleteFromQueueActor.MessageDropBucket(butchMessages, this.queueName);
                    this.router.tell(deleteMessageBucket, getSelf());
                    this.sendedToDeletedBucketIds.add(deleteMessageBucket.bucketId);
                    this.sendedToDeleteMessageMap.put(deleteMessageBucket.bucketId, deleteMessageBucket.messages.size());
                    butchMessages.clear();
                }
            }

            if (!butchMessages.isEmpty()) {
                DeleteFromQueueActor.MessageDropBucket deleteMessageBucket = new DeleteFromQueueActor.MessageDropBucket(butchMessages, this.queueName);
                this.router.tell(deleteMessageBucket, getSelf());
                this.sendedToDeletedBucketIds.add(deleteMessageBucket.bucketId);
                this.sendedToDeleteMessageMap.put(deleteMessageBucket.bucketId, deleteMessageBucket.messages.size());
            }
            logger.info("onReceive() : finish sending AWS delete messages to workers : amount : " + this.sendedToDeletedBucketIds.size());
        } else if (message instanceof TryDeleteAgainMessageBucket) {
            logger.info("onReceive() : receive try again delete message bucket");
            TryDeleteAgainMessageBucket tryAgainDeleteMessageBucket = (TryDeleteAgainMessageBucket) message;
            // Kept by bucketId for the final report, replacing any earlier entry for the same
            // bucket; a success reply with that id that arrives later removes it again.
            this.tryAgainMessageBucketMap.put(tryAgainDeleteMessageBucket.messageBucket.bucketId, tryAgainDeleteMessageBucket.messageBucket);
            // restart timeout, maybe at next time we receive message
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message instanceof DeadLetter) {
            DeadLetter deadLetter = (DeadLetter) message;
            Object originalMessage = deadLetter.message();
            // Only undelivered buckets are handled; other dead letters are ignored.
            if (originalMessage instanceof DeleteFromQueueActor.MessageDropBucket) { // just for sure.
                DeleteFromQueueActor.MessageDropBucket deleteMessage = (DeleteFromQueueActor.MessageDropBucket) originalMessage;
                // Dead-lettered buckets of any queue arrive here, so only this queue's buckets are
                // recorded.
                if (deleteMessage.queueName.equals(this.queueName)) {
                    logger.info("onReceive() : receive DeadLetter message bucket");
                    this.tryAgainMessageBucketMap.put(deleteMessage.bucketId, deleteMessage);
                    // restart timeout, maybe at next time we receive message
                    getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
                }

            }
        } else if (message instanceof DeleteFromQueueActor.MessageDropBucket) {
            logger.info("onReceive() : receive successful deleted message bucket");
            DeleteFromQueueActor.MessageDropBucket successfulDeletedMessageBucket = (DeleteFromQueueActor.MessageDropBucket) message;
            // Example: a bucket of ten with two failures arrives here holding eight messages;
            // eight is added to the count and the id leaves the outstanding set, and the worker's
            // later retry notice then stores the two failed messages.
            this.sendedToDeletedBucketIds.remove(successfulDeletedMessageBucket.bucketId);
            this.successfulDeletedAmount += successfulDeletedMessageBucket.messages.size();
            this.sendedToDeleteMessageMap.remove(successfulDeletedMessageBucket.bucketId);
            this.tryAgainMessageBucketMap.remove(successfulDeletedMessageBucket.bucketId);
            // send report to who interesting on it.
            if (this.whoAreInterestedInResult != null) {
                DeleteFromQueueTempReport tempReport = new DeleteFromQueueTempReport(successfulDeletedMessageBucket);
                this.whoAreInterestedInResult.tell(tempReport, getSelf());
            }
            // restart timeout, maybe at next time we receive message
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message == ReceiveTimeout.getInstance()) {
            // Fires after 15 minutes without a reply, retry notice or dead letter; new delete
            // requests alone do not arm it.
            sendReportAndStopTimeout();
        } else {
            unhandled(message);
        }
    }

    /**
     * Adds up the messages in buckets still unanswered, so two outstanding buckets of 10 and 3
     * give 13. It then sends the final report, resets all tracking and disarms the timeout so the
     * next run starts fresh.
     */
    private void sendReportAndStopTimeout() {
        logger.info("sendReportAndStopTimeout()");
        int amountOfDeadMessage = 0;
        for (String eachKey : this.sendedToDeletedBucketIds) {
            Integer amount = this.sendedToDeleteMessageMap.get(eachKey);
            if (amount != null) {
                amountOfDeadMessage += amount;
            }
        }

        if (this.whoAreInterestedInResult != null) {
            // The report copies the retry buckets in its constructor, which matters because
            // clearInnerState empties the map right after this.
            DeleteFromQueueReport deleteFromQueueReport = new DeleteFromQueueReport(this.startTime, System.currentTimeMillis(), amountOfDeadMessage, this.successfulDeletedAmount, this.tryAgainMessageBucketMap);
            this.whoAreInterestedInResult.tell(deleteFromQueueReport, getSelf());
        }
        clearInnerState();
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    /**
     * Restores the state of a fresh master, including setting startTime back to -1 so the next
     * request starts a new run.
     */
    private void clearInnerState() {
        logger.info("clearInnerState()");
        this.startTime = -1L;
        this.successfulDeletedAmount = 0;
        this.sendedToDeletedBucketIds.clear();
        this.sendedToDeleteMessageMap.clear();
        this.tryAgainMessageBucketMap.clear();
    }

    /**
     * This class represent message for master who retry to send this message bucket again.
     */
    public static class TryDeleteAgainMessageBucket {
        /**
         * Holds a copy of the bucket that keeps the same bucketId.
         */
        public final DeleteFromQueueActor.MessageDropBucket messageBucket;

        public TryDeleteAgainMessageBucket(DeleteFromQueueActor.MessageDropBucket messageBucket) {
            this.messageBucket = new DeleteFromQueueActor.MessageDropBucket(messageBucket);
        }
    }

    /**
     * This class represent amazon messages to delete from the queue.
     */
    public static class DeleteTheseAWSMessages {
        /**
         * Copies the list but shares the Message objects.
         */
        public final List<Message> awsMessageList = new ArrayList<>();

        public DeleteTheseAWSMessages(List<Message> awsMessageList) {
            this.awsMessageList.addAll(awsMessageList);
        }
    }

    /**
     * This class represent messages (body and receipt handle maps) to delete from the queue.
     */
    public static class DeleteTheseMessages {
        /**
         * Each map is copied, so the caller may change its maps after sending.
         */
        public final List<Map<String, String>> messageList = new ArrayList<>();

        public DeleteTheseMessages(List<Map<String, String>> messageList) {
            for (Map<String, String> eachMap : messageList) {
                Map<String, String> tmpMap = new HashMap<String, String>(eachMap);

                this.messageList.add(tmpMap);
            }
        }
    }

    /**
     * This class represents report about message deleting/sending in queue
     */
    public static class DeleteFromQueueReport {
        public final long startTime;
        public final long finishTime;
        /**
         * Messages in buckets that got no success reply before the timeout.
         */
        public final int amountOfDeadMessages;
        public final long successfulSendedAmount;
        public final Map<String, DeleteFromQueueActor.MessageDropBucket> tryAgainMessageBucket;

        public DeleteFromQueueReport(long startTime, long finishTime, int amountOfDeadMessages, long successfulSendedAmount, Map<String, DeleteFromQueueActor.MessageDropBucket> tryAgainMessageBucket) {
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.amountOfDeadMessages = amountOfDeadMessages;
            this.successfulSendedAmount = successfulSendedAmount;

            // Deep copy of each retry bucket, keyed by the same ids; null values are dropped.
            this.tryAgainMessageBucket = new HashMap<>();
            for (String eachKey : tryAgainMessageBucket.keySet()) {
                DeleteFromQueueActor.MessageDropBucket originalBucket = tryAgainMessageBucket.get(eachKey);
                if (originalBucket != null) {
                    DeleteFromQueueActor.MessageDropBucket newBucket = new DeleteFromQueueActor.MessageDropBucket(originalBucket);
                    this.tryAgainMessageBucket.put(eachKey, newBucket);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("[");
            for (DeleteFromQueueActor.MessageDropBucket eachValue : this.tryAgainMessageBucket.values()) {
                stringBuilder.append(eachValue.toString());
                stringBuilder.append(",");
            }
            stringBuilder.append("]");
            // time is the run length in milliseconds, from the first request to the timeout
            // report.
            return "DeleteFromQueueReport{" +
                    "time =" + (finishTime - startTime) +
                    ", deadMessages.size()=" + amountOfDeadMessages +
                    ", successfulDeletedAmount=" + successfulSendedAmount +
                    ", notSendetMessages=" + stringBuilder.toString() +
                    '}';
        }
    }

    /**
     * This class represent report about actually was deleted in queue in AWS
     */
    public static class DeleteFromQueueTempReport {
        public final DeleteFromQueueActor.MessageDropBucket wasSuccessfulSended;

        public DeleteFromQueueTempReport(DeleteFromQueueActor.MessageDropBucket wasSuccessfulSended) {
            // Copy of the worker's success reply, which holds only the messages whose deletion
            // succeeded.
            this.wasSuccessfulSended = new DeleteFromQueueActor.MessageDropBucket(wasSuccessfulSended);
        }
    }
}
