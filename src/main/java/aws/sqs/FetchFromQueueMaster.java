/*
 * Coordinates a pool of queue-polling workers and turns their output into reports for one
 * listener. On start it resolves the named queue's URL, creating the queue if none matches, and
 * creates a broadcast router of FetchFromQueueActor workers as its child. A StartFetchingMessage
 * is broadcast to all workers. Each fetched bucket is forwarded to the listener as a temporary
 * report and counted. The final report is sent once every worker has sent StopFetching, or after
 * 15 minutes without a bucket. Restart hooks are overridden so the router and its workers outlive
 * a restart of this actor.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;
import akka.japi.Function;
import akka.routing.BroadcastRouter;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.concurrent.duration.Duration;

public class FetchFromQueueMaster extends UntypedActor {
    public static final String ACTOR_NAME = "fetch-from-queue-master";
    private static final String FETCH_ROUTER_NAME = "fetch-messages-broadcast-router";

    private static final Logger logger = LoggerFactory.getLogger(FetchFromQueueMaster.class);

    private final String queueName;
    private final Region region;
    /**
     * Number of routees in the broadcast router, and also the number of StopFetching messages
     * needed before the final report.
     */
    private final int numberOfChilds;

    private ActorRef router;
    private ActorRef whoAreInterestedInResult;

    /**
     * Set when StartFetchingMessage arrives; it is -1 before the first start and 0 after each
     * report.
     */
    private long startTime = -1;
    private long amountOfMessages;
    private int numberOfStoppedChilds;
    /**
     * Idle limit between buckets. Each bucket re-arms this timeout, so the final report is also
     * sent if 15 minutes pass with no bucket, even when not every worker has stopped.
     */
    private static final int HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN = 15;

    /**
     * A worker that throws an Exception is restarted on its own, up to 15 restarts per worker
     * within one minute, beyond which Akka stops that worker; non-Exception Throwables such as
     * Errors are escalated to this actor's supervisor.
     */
    private static SupervisorStrategy supervisorStrategyForRouter =
            new OneForOneStrategy(15, Duration.create(1, TimeUnit.MINUTES),
                    new Function<Throwable, SupervisorStrategy.Directive>() {
                        @Override
                        public SupervisorStrategy.Directive apply(Throwable t) {
                            if (t instanceof Exception) {
                                return SupervisorStrategy.restart();
                            } else
                                return SupervisorStrategy.escalate();
                        }
                    });


    private FetchFromQueueMaster(String nameQueue, String regionName, int numberOfChilds, ActorRef whoAreWaitingResult) {
        this.queueName = nameQueue;
        // Regions.valueOf takes an enum constant name, and an unknown name throws
        // IllegalArgumentException when the actor is created.
        this.region = Region.getRegion(Regions.valueOf(regionName));
        this.numberOfChilds = numberOfChilds;
        this.whoAreInterestedInResult = whoAreWaitingResult;
    }

    public static Props props(final String nameQueue, final String nameRegion, final int howManyWorkers, final ActorRef whoAreWaitingResult) {
        // Arguments are checked when the Props are built, so empty or null input fails in the
        // caller; the region name is checked only for null or empty here.
        if (nameQueue == null || nameQueue.isEmpty() || howManyWorkers <= 0 || nameRegion == null || nameRegion.isEmpty() || whoAreWaitingResult == null)
            throw new IllegalArgumentException("Could not initialize master with nameQueue : " + nameQueue +
                    " inside region : " + nameRegion + " and howManyWorkers : " + howManyWorkers);
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new FetchFromQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
            }
        });
    }


    @Override
    public void preStart() {
        logger.debug("preStart() : Initialize Amazon SQS");
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);

        //==========================
        // find the queue
        //==========================
        String queueUrl = null;
        // The match is on the suffix "/" plus the name, so a queue whose name only ends with the
        // same text is not taken; the first match wins.
        for (String eachUrl : sqs.listQueues().getQueueUrls()) {
            if (eachUrl.endsWith("/" + queueName)) {
                queueUrl = eachUrl;
                logger.debug("preStart() : Found queue with url : " + queueUrl);
                break;
            }
        }
        // No matching queue was found, so the queue is created, and CreateQueue returns the URL of
        // the new queue.
        if (queueUrl == null) {
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);
            queueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
            logger.debug("preStart() : Create new queue with url : " + queueUrl);
        }

        // This client is used only to resolve the URL; each worker opens its own client in its
        // preStart.
        sqs.shutdown();

        //==============================================================
        // initialize router
        //==============================================================
        logger.debug("preStart() : initialize router with workers");
        // Every routee gets this master as its father, so buckets and StopFetching come back here.
        // The fixed name lets postRestart find the router again.
        router = getContext().actorOf(
                FetchFromQueueActor.props(queueUrl, region, getSelf()).withRouter(
                        new BroadcastRouter(numberOfChilds)
                                .withSupervisorStrategy(supervisorStrategyForRouter))
                , FETCH_ROUTER_NAME);
    }

    /**
     * Left empty so the default behaviour of stopping all children is skipped, and the router and
     * its workers survive a restart of this actor.
     */
    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        //keep the router and its workers alive across restarts
    }

    /**
     * The default postRestart would call preStart and create a second router under the same name,
     * so the existing child is looked up by name instead. Counters start fresh because the new
     * instance has the field defaults.
     */
    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart() : fetch router with workers from context");
        router = getContext().getChild(FETCH_ROUTER_NAME);
        // Clears any inactivity timeout, so no report fires until a new bucket re-arms it.
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof StartFetchingMessage) {
            logger.info("onReceive() : receive StartFetchingMessage : start send buckets to workers");
            startTime = System.currentTimeMillis();
            FetchFromQueueActor.StartFetching startFetching = new FetchFromQueueActor.StartFetching();
            // The broadcast gives every worker its own StartFetching, and each starts an
            // independent polling loop against the same queue.
            router.tell(startFetching, getSelf());
        } else if (o instanceof FetchFromQueueActor.FetchedMessageBucket) {
            FetchFromQueueActor.FetchedMessageBucket fetchedMessageBucket = (FetchFromQueueActor.FetchedMessageBucket) o;
            logger.info("onReceive() : receive FetchedMessageBucket : send tempResult");
            FetchFromQueueTempReport tempReport = new FetchFromQueueTempReport(fetchedMessageBucket);
            // Each bucket is passed on at once, so the listener gets messages before the final
            // count is known.
            whoAreInterestedInResult.tell(tempReport, getSelf());
            //increase number of messages for next report
            amountOfMessages += fetchedMessageBucket.messages.size();

            //restart the inactivity timeout
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (o instanceof FetchFromQueueActor.StopFetching) {
            logger.info("onReceive() : receive StopFetching : " + o);
            //report once all workers found the queue empty
            if (++numberOfStoppedChilds == numberOfChilds) {
                sendReportAndStopTimeout();
            }
        } else if (o == ReceiveTimeout.getInstance()) {
            // Reached when 15 minutes pass after the last bucket with no message at all; the
            // report covers whatever was counted so far.
            sendReportAndStopTimeout();
        } else {
            unhandled(o);
        }
    }


    private void sendReportAndStopTimeout() {
        logger.info("sendReportAndStopTimeout()");
        //create result
        long time = System.currentTimeMillis() - startTime;
        FetchFromQueueReport fetchFromQueueReport = new FetchFromQueueReport(time, amountOfMessages);

        //send result
        whoAreInterestedInResult.tell(fetchFromQueueReport, getSelf());
        //set all state for using in future
        clearInnerState();

        //reset receive timeout
        getContext().setReceiveTimeout(Duration.Undefined());
    }


    /**
     * Reset so the next StartFetchingMessage begins a fresh count; startTime is set again by that
     * message.
     */
    private void clearInnerState() {
        logger.info("clearInnerState()");
        startTime = 0;
        amountOfMessages = 0;
        numberOfStoppedChilds = 0;
    }

    public static class StartFetchingMessage {
    }


    public static class FetchFromQueueReport {
        /**
         * Milliseconds from StartFetchingMessage to the report.
         */
        public final long amountTime;
        public final long numberOfMessages;

        public FetchFromQueueReport(long amountTime, long numberOfMessages) {
            this.amountTime = amountTime;
            this.numberOfMessages = numberOfMessages;
        }

        @Override
        public String toString() {
            return "FetchFromQueueReport{" +
                    "amountTime=" + amountTime +
                    ", numberOfMessages=" + numberOfMessages +
                    '}';
        }
    }


    public static class FetchFromQueueTempReport {
        /**
         * The bucket's messages are copied, so the report holds its own list.
         */
        public final List<Message> messages = new ArrayList<>();

        public FetchFromQueueTempReport(FetchFromQueueActor.FetchedMessageBucket fetchedMessageBucket) {
            this.messages.addAll(fetchedMessageBucket.messages);
        }
    }



}
