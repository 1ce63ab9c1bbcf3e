/*
 * Actor that finds or creates an SQS queue in a region at start, builds a round-robin pool of
 * worker actors for that queue URL, and splits incoming message lists into buckets of at most ten.
 * Each bucket handed to the router is tracked by its id until the worker returns it as sent, asks
 * for a retry, or it comes back as a dead letter. Every confirmed bucket is passed on at once as a
 * temporary report. After fifteen quiet minutes following the last returned bucket, retry or dead
 * letter, a final report goes to the interested actor and all tracking state is reset, so the next
 * put message starts a new run.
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

import aws.sqs.PutIntoQueueActor.MessageBucket;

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

public class PutIntoQueueMaster
        extends UntypedActor {
    public static final String ACTOR_NAME = "put-into-queue-master";
    /**
     * Child name of the router; postRestart looks the router up again by this same name, so both
     * uses must match.
     */
    private static final String PUT_ROUTER_NAME = "put-messages-router";

    private static final Logger logger = LoggerFactory.getLogger(PutIntoQueueMaster.class);

    private final String queueName;
    private final Region region;
    private final int numberOfChilds;

    //inner state
    private ActorRef router;
    /**
     * Receives one temporary report per confirmed bucket and the final report; props refuses a
     * null value, and the private constructor is only reached through props.
     */
    private ActorRef whoAreInterestedInResult;
    /**
     * Ids of buckets handed to the router and not yet confirmed; any id still here when the quiet
     * period ends is counted as dead in the final report.
     */
    private Set<String> sendedBucketIds = new HashSet<>();
    /**
     * -1 marks that no run is in progress; the first put message after a reset sets it.
     */
    private long startTime = -1;
    private long successfulSendedAmount = 0;
    /**
     * Bucket id to message count, kept so the size of each outstanding bucket is still known when
     * the dead amount is summed.
     */
    private Map<String, Integer> sendedMessageMap = new HashMap<>();
    /**
     * Buckets that workers asked to retry or that turned into dead letters, keyed by id; a later
     * confirmation of the same id removes the entry, and whatever remains goes into the final
     * report.
     */
    private Map<String, MessageBucket> tryAgainMessageBucketMap = new HashMap<>();

    //configs
    private static final int HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN = 15;

    /**
     * Restarts a failing worker for any Exception and escalates other Throwables to this master; a
     * worker that needs more than 15 restarts within one minute is stopped instead of restarted.
     */
    private static SupervisorStrategy supervisorStrategyForRouter =
            new OneForOneStrategy(15, Duration.create(1, TimeUnit.MINUTES),
                    new Function<Throwable, SupervisorStrategy.Directive>() {
                        @Override
                        public SupervisorStrategy.Directive apply(Throwable t) {
                            if (t instanceof Exception) {
                                return SupervisorStrategy.restart();
                            } else {
                                return SupervisorStrategy.escalate();
                            }
                        }
                    }
            );

    /**
     * Regions.valueOf expects an enum constant name such as US_EAST_1 and throws
     * IllegalArgumentException for anything else, which makes actor creation fail.
     */
    private PutIntoQueueMaster(String nameQueue, String regionName, int numberOfChilds, ActorRef whoAreWaitingResult) {
        this.queueName = nameQueue;
        this.region = Region.getRegion(Regions.valueOf(regionName));
        this.numberOfChilds = numberOfChilds;
        this.whoAreInterestedInResult = whoAreWaitingResult;
    }

    /**
     * Rejects an empty or null queue or region name, a worker count below one, or a null result
     * receiver with IllegalArgumentException before any actor exists.
     */
    public static Props props(String nameQueue, String nameRegion, int howManyWorkers, ActorRef whoAreWaitingResult) {
        if ((nameQueue != null && !nameQueue.isEmpty())
                && (howManyWorkers > 0)
                && (nameRegion != null && !nameRegion.isEmpty())
                && (whoAreWaitingResult != null)) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new PutIntoQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
                }
            });

        }
        throw new IllegalArgumentException("Could not initialize master with nameQueue : "
                + nameQueue + " inside region : " + nameRegion + " and howManyWorkers : " + howManyWorkers);
    }

    /**
     * Looks the queue up by URL suffix, creates it with a 1800-second visibility timeout when
     * absent, then shuts the client down, because workers get only the URL.
     */
    @Override
    public void preStart() {
        logger.debug("preStart() : Initialize Amazon SQS");
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);

        String queueUrl = null;
        for (String eachUrl : sqs.listQueues().getQueueUrls()) {
            // Matching on the slash keeps a queue named orders from matching one named my-orders;
            // the first match wins.
            if (eachUrl.endsWith("/" + queueName)) {
                queueUrl = eachUrl;
                logger.debug("preStart() : Found queue with url : " + queueUrl);
                break;
            }
        }

        if (queueUrl == null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("VisibilityTimeout", "1800");
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);
            createQueueRequest = createQueueRequest.withAttributes(attributes);
            queueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
            logger.debug("preStart() : Create new queue with url : " + queueUrl);
        }
        sqs.shutdown();

        logger.debug("preStart() : initialize router with workers : subscribe to dead letters");
        // The router is a child of this master, and each worker gets this master's reference as
        // the place to send results.
        router = getContext().actorOf(PutIntoQueueActor.props(queueUrl, region, getSelf())
                .withRouter(new RoundRobinRouter(numberOfChilds).withSupervisorStrategy(supervisorStrategyForRouter)), PUT_ROUTER_NAME);
        // The subscription covers every dead letter in the actor system, so buckets that could not
        // be delivered to a worker also come back here.
        getContext().system().eventStream().subscribe(getSelf(), DeadLetter.class);
    }

    /**
     * The default preRestart stops all children; an empty body keeps the router and its workers
     * alive across a restart of this master.
     */
    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        //nothing
    }

    /**
     * Not calling preStart here means no second queue lookup and no second router. The restarted
     * instance starts with fresh fields, so buckets tracked before the failure are no longer
     * counted.
     */
    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart() : fetch router with workers from context");
        router = getContext().getChild(PUT_ROUTER_NAME);
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // Each inner list is batched on its own, matching the SQS limit of ten entries per batch:
        // a list of 23 strings gives buckets of 10, 10 and 3, while two lists of 5 give two
        // buckets of 5.
        if (message instanceof PutTheseMessages) {
            logger.info("onReceive() : receive PutTheseMessages : start send buckets to workers");
            // Only the first put message of a run sets the start, so several put messages before a
            // final report count as one run.
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            }
            PutTheseMessages putTheseMessages = (PutTheseMessages) message;
            //send to the router

            for (List<String> eachList : putTheseMessages.iterableMessageLists) {
                List<Map<String, String>> butchMessages = new ArrayList<>();
                for (String eachString : eachList) {
                    Map<String, String> tmpMap = new HashMap<>();
                    tmpMap.put("body", eachString);
                    butchMessages.add(tmpMap);
                    if (butchMessages.size() == 10) {
                        MessageBucket messageBucket = new MessageBucket(butchMessages, this.queueName);
                        router.tell(messageBucket, getSelf());
                        sendedBucketIds.add(messageBucket.bucketId);
                        sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                        butchMessages.clear();
                    }
                }
                // Sends the remainder shorter than ten; an empty inner list produces no bucket.
                if (!butchMessages.isEmpty()) {
                    MessageBucket messageBucket = new MessageBucket(butchMessages, this.queueName);
                    router.tell(messageBucket, getSelf());
                    sendedBucketIds.add(messageBucket.bucketId);
                    sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                }
            }
            logger.debug("onReceive() : finish sending messages to workers : amount : " + sendedBucketIds.size());

        } else if (message instanceof PutTheseAWSMessages) {
            logger.info("onReceive() : receive PutTheseAWSMessages : start send buckets to workers");
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            }
            PutTheseAWSMessages putTheseAWSMessages = (PutTheseAWSMessages) message;
            //send to the router

            List<Map<String, String>> butchMessages = new ArrayList<>();
            for (Message eachAwsMessage : putTheseAWSMessages.awsMessageList) {
                Map<String, String> tmpMap = new HashMap<>();
                tmpMap.put("body", eachAwsMessage.getBody());
                tmpMap.put("receiptHandle", eachAwsMessage.getReceiptHandle());
                butchMessages.add(tmpMap);
                if (butchMessages.size() == 10) {
                    MessageBucket messageBucket = new MessageBucket(butchMessages, this.queueName);
                    router.tell(messageBucket, getSelf());
                    sendedBucketIds.add(messageBucket.bucketId);
                    sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                    butchMessages.clear();
                }
            }
            if (!butchMessages.isEmpty()) {
                MessageBucket messageBucket = new MessageBucket(butchMessages, this.queueName);
                router.tell(messageBucket, getSelf());
                sendedBucketIds.add(messageBucket.bucketId);
                sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
            }

            logger.info("onReceive() : finish sending AWS messages to workers : amount : " + sendedBucketIds.size());

        } else if (message instanceof TryAgainMessageBucket) {
            logger.info("onReceive() : receive try again message bucket");

            TryAgainMessageBucket tryAgainMessageBucket = (TryAgainMessageBucket) message;

            this.tryAgainMessageBucketMap.put(tryAgainMessageBucket.messageBucket.bucketId, tryAgainMessageBucket.messageBucket);
            // Setting the receive timeout again restarts the fifteen-minute quiet window.
            this.getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message instanceof DeadLetter) {
            DeadLetter deadLetter = (DeadLetter) message;
            Object originalMessage = deadLetter.message();
            if (originalMessage instanceof MessageBucket) {
                MessageBucket putMessage = (MessageBucket) originalMessage;
                // The queue name is compared because dead letters from any actor reach this
                // master, including buckets of other masters.
                if (putMessage.queueName.equals(queueName)) {
                    logger.info("onReceive() : receive DeadLetter message bucket");
                    this.tryAgainMessageBucketMap.put(putMessage.bucketId, putMessage);
                    this.getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
                }
            }

        } else if (message instanceof MessageBucket) {
            logger.info("onReceive() : receive successful sended message bucket");
            MessageBucket successfulSendedBucket = (MessageBucket) message;

            this.sendedBucketIds.remove(successfulSendedBucket.bucketId);
            this.successfulSendedAmount += successfulSendedBucket.messages.size();
            this.sendedMessageMap.remove(successfulSendedBucket.bucketId);
            this.tryAgainMessageBucketMap.remove(successfulSendedBucket.bucketId);
            if (whoAreInterestedInResult != null) {
                PutIntoQueueTempReport tempReport = new PutIntoQueueTempReport(successfulSendedBucket);
                this.whoAreInterestedInResult.tell(tempReport, getSelf());
            }
            // Each confirmation pushes the final report fifteen more minutes into the future.
            // Sending put messages alone does not start the timer.
            this.getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message == ReceiveTimeout.getInstance()) {
            sendReportAndStopTimeout();

        } else {
            unhandled(message);
        }
    }


    /**
     * Sums the sizes of all buckets still outstanding: with buckets of 10, 10 and 3 sent and the
     * first two confirmed, the dead amount is 3.
     */
    private void sendReportAndStopTimeout() {
        logger.info("sendReportAndStopTimeout()");

        int amountOfDeadMessage = 0;
        for (String eachKey : this.sendedBucketIds) {
            Integer amount = this.sendedMessageMap.get(eachKey);
            if (amount != null) {
                amountOfDeadMessage += amount;
            }
        }
        if (whoAreInterestedInResult != null) {
            PutIntoQueueReport putIntoQueueReport = new PutIntoQueueReport(this.startTime, System.currentTimeMillis(),
                    amountOfDeadMessage, this.successfulSendedAmount, this.tryAgainMessageBucketMap);
            this.whoAreInterestedInResult.tell(putIntoQueueReport, getSelf());
        }
        this.clearInnerState();
        // An undefined timeout stops further ReceiveTimeout messages until the next returned
        // bucket, retry or dead letter sets it again.
        this.getContext().setReceiveTimeout(Duration.Undefined());
    }

    private void clearInnerState() {
        logger.info("clearInnerState()");
        this.sendedBucketIds.clear();
        // Back to -1 so the next put message records a new start time.
        this.startTime = -1;
        this.successfulSendedAmount = 0;
        this.sendedMessageMap.clear();
        this.tryAgainMessageBucketMap.clear();

    }

    /**
     * Wrapper that workers send to ask for a retry. It keeps a bucket built by MessageBucket's
     * copy constructor rather than the caller's instance.
     */
    public static class TryAgainMessageBucket {

        public final MessageBucket messageBucket;

        public TryAgainMessageBucket(MessageBucket messageBucket) {
            this.messageBucket = new MessageBucket(messageBucket);
        }
    }

    /**
     * Each inner list is copied into a new ArrayList, so later changes the sender makes to its own
     * lists do not alter the queued message.
     */
    public static class PutTheseMessages {
        public final List<List<String>> iterableMessageLists = new ArrayList<>();

        public PutTheseMessages(Iterable<List<String>> iterableMessageLists) {
            for (List<String> eachList : iterableMessageLists) {
                List<String> tmpList = new ArrayList<String>();
                tmpList.addAll(eachList);
                this.iterableMessageLists.add(tmpList);
            }
        }
    }

    public static class PutTheseAWSMessages {
        /**
         * The list is copied but the Message objects in it are shared with the sender.
         */
        public final List<Message> awsMessageList = new ArrayList<>();

        public PutTheseAWSMessages(List<Message> awsMessageList) {
            this.awsMessageList.addAll(awsMessageList);
        }
    }

    /**
     * Final result of a run: the elapsed time is finishTime minus startTime, and the dead amount
     * covers buckets never confirmed.
     */
    public static class PutIntoQueueReport {
        public final long startTime;
        public final long finishTime;
        public final int amountOfDeadMessages;
        public final long successfulSendedAmount;
        public final Map<String, MessageBucket> tryAgainMessageBucket;

        public PutIntoQueueReport(long startTime, long finishTime,
                                  int amountOfDeadMessages, long successfulSendedAmount,
                                  Map<String, MessageBucket> tryAgainMessageBucket) {
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.amountOfDeadMessages = amountOfDeadMessages;
            this.successfulSendedAmount = successfulSendedAmount;
            // Rebuilt as a new map with a copied bucket for each non-null entry, which keeps the
            // report apart from the master's map that is cleared right after.
            this.tryAgainMessageBucket = new HashMap<>();
            for (String eachKey : tryAgainMessageBucket.keySet()) {
                MessageBucket originalBucket = tryAgainMessageBucket.get(eachKey);
                if (originalBucket != null) {
                    MessageBucket newBucket = new MessageBucket(originalBucket);
                    this.tryAgainMessageBucket.put(eachKey, newBucket);
                }
            }
        }

        @Override
        public String toString() {
            // Every retry bucket is followed by a comma, so a non-empty list ends with a trailing
            // comma before the closing bracket.
            StringBuilder stringBuilder = new StringBuilder("[");
            for (MessageBucket eachValue : this.tryAgainMessageBucket.values()) {
                stringBuilder.append(eachValue.toString());
                stringBuilder.append(",");
            }
            stringBuilder.append("]");
            return "PutIntoQueueReport{" +
                    "time =" + (finishTime - startTime) +
                    ", deadMessages.size()=" + amountOfDeadMessages +
                    ", successfulSendedAmount=" + successfulSendedAmount +
                    ", notSendetMessages=" + stringBuilder.toString() +
                    '}';
        }
    }

    /**
     * Sent once per confirmed bucket and holds a copy of that bucket rather than the instance the
     * worker returned.
     */
    public static class PutIntoQueueTempReport {
        public final MessageBucket wasSuccessfulSended;

        public PutIntoQueueTempReport(MessageBucket wasSuccessfulSended) {
            this.wasSuccessfulSended = new MessageBucket(wasSuccessfulSended);
        }
    }
}
