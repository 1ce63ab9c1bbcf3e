/*
 * Polls one SQS queue in a loop driven by the actor's own receive timeout, not by a separate
 * thread or scheduler. A StartFetching message resets the run state and does the first receive.
 * Each later receive is triggered by the ReceiveTimeout that the previous one armed. Non-empty
 * results go to the father as a FetchedMessageBucket and arm a short delay, while empty results
 * arm a longer one. After an unbroken run of empty results, a StopFetching summary goes to the
 * father and the timeout is switched off. The SQS client is created in preStart and shut down in
 * postStop.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class FetchFromQueueActor extends UntypedActor {
    public static final String ACTOR_NAME = "fetch-messages-from-queue-actor";
    private static final int HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC = 10;
    /**
     * Delay after an empty receive. With the limit of 10 empty receives, a queue that stays empty
     * ends the run after one immediate poll plus nine 5-second waits, about 45 seconds.
     */
    private static final int HOW_LONG_WAIT_BEFORE_NEXT_TRY_AFTER_EMPTY_LIST_IN_SECOND = 5;
    //if where are 10 empty lists in a row -> than we think, that queue is empty;
    private static final int MAX_NUMBER_OF_EMPTY_MESSAGE_LIST = 10;

    private static final Logger logger = LoggerFactory.getLogger(FetchFromQueueActor.class);

    private final String queueUrl;
    private final Region region;
    private final ActorRef father;

    private AmazonSQS sqs;
    /**
     * Counts consecutive empty receives; any non-empty receive resets it to 0, so only an unbroken
     * run reaches the stop limit.
     */
    private int howManyTimesWeReceiveEmptyMessageList;
    /**
     * Start time and message count are set by StartFetching and reported in StopFetching; they are
     * reset only when the next StartFetching arrives, not when a run ends.
     */
    private long startTime;
    private long numberOfMessages;


    private FetchFromQueueActor(String queueUrl, Region region, ActorRef father) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.father = father;
    }

    @Override
    public void onReceive(Object o) throws Exception {
        // StartFetching and the self-armed ReceiveTimeout both perform one poll; StartFetching
        // differs only in resetting the run state first.
        if (o instanceof StartFetching || o == ReceiveTimeout.getInstance()) {
            Duration finalDuration = null;
            if (o instanceof StartFetching) {
                logger.info("onReceive() : Start fetching messages from queue");
                //initialize
                howManyTimesWeReceiveEmptyMessageList = 0;
                startTime = System.currentTimeMillis();
                numberOfMessages = 0;
            }

            List<Message> messages = fetchMessagesFromTheQueue(queueUrl);
            if (messages == null || messages.isEmpty()) {
                howManyTimesWeReceiveEmptyMessageList++;
                finalDuration = Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_TRY_AFTER_EMPTY_LIST_IN_SECOND, TimeUnit.SECONDS);
                // Equality with the limit fires once, and the Undefined timeout set below stops
                // further polls until a new StartFetching arrives.
                if (howManyTimesWeReceiveEmptyMessageList == MAX_NUMBER_OF_EMPTY_MESSAGE_LIST) {
                    logger.info("Receive empty list 10 times. Stop job.");
                    StopFetching stopFetching = new StopFetching(startTime, numberOfMessages);
                    father.tell(stopFetching, getSelf());
                    finalDuration = Duration.Undefined();
                }
            } else {
                finalDuration = Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC, TimeUnit.MILLISECONDS);
                howManyTimesWeReceiveEmptyMessageList = 0;
                numberOfMessages += messages.size();
                FetchedMessageBucket fetchedMessageBucket = new FetchedMessageBucket(messages);
                father.tell(fetchedMessageBucket, getSelf());
            }
            // Arms the next poll: a finite duration makes Akka deliver ReceiveTimeout after that
            // much idle time, while Duration.Undefined disables it.
            getContext().setReceiveTimeout(finalDuration);
        } else unhandled(o);
    }

    public List<Message> fetchMessagesFromTheQueue(String url) {
        logger.info("fetchMessagesFromTheQueue() : " + url);
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(url);
        // Ten is the largest batch one SQS ReceiveMessage call accepts, so each poll yields
        // between 0 and 10 messages.
        receiveMessageRequest.setMaxNumberOfMessages(10);
        return sqs.receiveMessage(receiveMessageRequest).getMessages();
    }

    /**
     * The constructor is private, so instances are built only through this factory, which passes
     * the captured arguments to every instance it creates, including ones created on restart.
     */
    public static Props props(final String urlQueue, final Region regionInsideAWS, final ActorRef whoIsTheFather) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new FetchFromQueueActor(urlQueue, regionInsideAWS, whoIsTheFather);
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
    public void postStop() {
        sqs.shutdown();
    }

    public static class StartFetching {

    }

    public static class FetchedMessageBucket {
        /**
         * The received list is copied into this bucket's own ArrayList, so the receiver does not
         * share the list returned by the SDK call.
         */
        public final List<Message> messages = new ArrayList<>();

        public FetchedMessageBucket(List<Message> messages) {
            this.messages.addAll(messages);
        }
    }

    public static class StopFetching {
        public final long startTime;
        public final long numberOfMessages;
        public final long stopTime;

        public StopFetching(long startTime, long numberOfMessages) {
            this.startTime = startTime;
            this.numberOfMessages = numberOfMessages;
            // The stop time is taken when this message is built, right after the last empty
            // receive, so stopTime minus startTime includes the trailing empty waits.
            this.stopTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "StopFetching{" +
                    "startTime=" + startTime +
                    ", numberOfMessages=" + numberOfMessages +
                    ", stopTime=" + stopTime +
                    '}';
        }
    }

}
