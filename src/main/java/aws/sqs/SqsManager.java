/*
 * Coordinates moving ids between Amazon SQS queues with Akka actors, keeping its configuration in
 * static fields shared by every caller in the process. One of the two initialize methods must run
 * before any API; the first call with a non-null actor system fixes the settings and later calls
 * only log. Puts of ids go to one long-lived PutIntoQueueMaster aimed at the source queue. Each
 * transfer spawns a fresh MainBroker that owns fetch, put and delete masters and chains them:
 * fetched messages are put into the destination queue, and only those reported as sent are deleted
 * from the origin queue.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.model.Message;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager to control all queue actors
 */
public class SqsManager {

    private final static Logger logger = LoggerFactory.getLogger(SqsManager.class);

    /**
     * Set once by the first successful initialize call; while it is null every API throws
     * ServiceException.
     */
    private static ActorSystem system;

    //application specific queue name
    //final transfer will put id into this queue
    private static String sourceQueuName;
    /**
     * Only set by initializeWithTempQueue; it stays null after initializeOnlyForStoringIds, so the
     * transfer APIs reject that setup.
     */
    private static String tempQueueName;

    /**
     * The region and the three worker counts are read by MainBroker.preStart when it builds its
     * child masters, so they must be set before any transfer starts.
     */
    private static String regionName;
    private static int howManyWorkersForFetch;
    private static int howManyWorkersForPut;
    private static int howManyWorkersForDelete;

    //actor ref to PutIntoQueueMaster,
    //used by putDnaAccountIdIntoQueue() API
    private static ActorRef putMessageIntoQueueActor;

    /**
     * Returns the shared actor system, throwing ServiceException if no initialize call has
     * succeeded yet.
     */
    public static ActorSystem getActorSystem() {
        isInitialized();
        return system;
    }

    /**
     * Full setup for both the put APIs and the transfer APIs; this method does not check its
     * values, but empty queue names or a zero worker count make isInitializedWithTempQueue throw
     * later.
     */
    public static void initializeWithTempQueue(ActorSystem actorSystem,
                                               String queueName,
                                               String queueTmpName,
                                               String regionName,
                                               int howManyWorkersForFetch,
                                               int howManyWorkersForPut,
                                               int howManyWorkersForDelete) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }

        // Only the first call takes effect: a later call, even with different queue names or
        // counts, leaves the earlier settings untouched and just logs.
        if (system == null) {
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            sourceQueuName = queueName;
            tempQueueName = queueTmpName;
            SqsManager.regionName = regionName;
            SqsManager.howManyWorkersForFetch = howManyWorkersForFetch;
            SqsManager.howManyWorkersForPut = howManyWorkersForPut;
            SqsManager.howManyWorkersForDelete = howManyWorkersForDelete;

            // The default receiver gets a fixed actor name, which works because this branch runs
            // once per process; the master's name gets a random UUID suffix so it stays distinct
            // from any other top-level actor.
            putMessageIntoQueueActor = system.actorOf(
                PutIntoQueueMaster.props(
                    sourceQueuName,
                    SqsManager.regionName,
                    SqsManager.howManyWorkersForPut,
                    system.actorOf(new Props(DefaultResultReceiver.class), "default-receiver")
                ),
                    "put-into-queue-master" + UUID.randomUUID().toString());
        } else {
            logger.info("SqsManager : already initialized");
        }
    }

    /**
     * Lighter setup for processes that only store ids: it sets the system and source queue and
     * builds the put master, passing the region parameter straight through, but leaves the static
     * regionName, tempQueueName and worker counts unset, so the transfer APIs throw afterwards.
     */
    public static void initializeOnlyForStoringIds(ActorSystem actorSystem,
                                               String queueName,
                                               String regionName,
                                               int howManyWorkersForPut) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }

        // Shares the same one-shot guard as initializeWithTempQueue, so whichever initialize
        // method runs first decides the configuration.
        if (system == null) {
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            sourceQueuName = queueName;
            putMessageIntoQueueActor = system.actorOf(
                PutIntoQueueMaster.props(
                    queueName,
                    regionName,
                    howManyWorkersForPut,
                    system.actorOf(new Props(DefaultResultReceiver.class), "default-receiver")
                ),
                    "put-into-queue-master" + UUID.randomUUID().toString());
        } else {
            logger.info("SqsManager : already initialized");
        }
    }

    //=================== APIs =========================================//
    public static void transferDnaIdsFromQueueToTempQueue(ActorRef whoAreInterestedInFinalResult,
                                                          ActorRef whoAreInterestedInTempResult){
        // Fails fast unless the full temp-queue configuration is present.
        isInitializedWithTempQueue();

        logger.info("Transfer dna ids from normal queue : " +
                    SqsManager.sourceQueuName + " into temp queue : " + SqsManager.tempQueueName);

        // The broker fetches from and deletes in sourceQueuName and puts into tempQueueName; the
        // UUID suffix gives each call's broker a distinct name.
        ActorRef mainBroker = system.actorOf(SqsManager.MainBroker.props(
                                                 whoAreInterestedInFinalResult,
                                                 whoAreInterestedInTempResult,
                                                 sourceQueuName,
                                                 tempQueueName),
                                             SqsManager.MainBroker.ACTOR_NAME + UUID.randomUUID().toString());

        // The broker builds its children in preStart, so the fetch master exists when "Start" is
        // handled; with a null sender the broker reports only through the listeners passed to it.
        mainBroker.tell("Start", null);
    }

    public static void transferDnaIdsFromTempQueueBack(ActorRef whoAreInterested){
        isInitializedWithTempQueue();

        logger.info("Transfer dna ids from temp queue : " +
                    SqsManager.tempQueueName + " back into normal queue : " + SqsManager.sourceQueuName);
        // Same broker with the roles swapped: it fetches from and deletes in tempQueueName and
        // puts into sourceQueuName; the temp-result listener is null, so fetched bodies are not
        // reported separately.
        ActorRef mainBroker = system.actorOf(SqsManager.MainBroker.props(
                                                                         whoAreInterested,
                                                                         null,
                                                                         tempQueueName,
                                                                         sourceQueuName),
                                                                         SqsManager.MainBroker.ACTOR_NAME  + UUID.randomUUID().toString());

        mainBroker.tell("Start", null);
    }

    /**
     * Wraps a single id as a one-element batch inside a one-element list, e.g. "abc" becomes
     * [["abc"]], so it travels the same path as the batch overload; only basic initialization is
     * required.
     */
    public static void putDnaAccountIdIntoQueue(String id){
        isInitialized();

        logger.info("Put dnaId into queue : " +
                    sourceQueuName);
        List<List<String>> iterableMessageLists = new ArrayList<List<String>>();

        List<String> idList = new ArrayList<String>();
        idList.add(id);

        iterableMessageLists.add(idList);

        PutIntoQueueMaster.PutTheseMessages putTheseMessages =
                  new PutIntoQueueMaster.PutTheseMessages(iterableMessageLists);

        // Fire-and-forget: the method returns before the id is stored, and the outcome goes to the
        // receiver the put master was built with, not to the caller.
        putMessageIntoQueueActor.tell(putTheseMessages, null);
    }

    /**
     * Each inner list is handed to the put master as given; this method neither splits nor checks
     * the batches.
     */
    public static void putDnaAccountIdIntoQueue(Iterable<List<String>> ids){
        isInitialized();

        logger.info("Put iterable dnaId into queue : " +
                    sourceQueuName);

        PutIntoQueueMaster.PutTheseMessages putTheseMessages =
                                                             new PutIntoQueueMaster.PutTheseMessages(ids);
        putMessageIntoQueueActor.tell(putTheseMessages, null);
    }

    //=================== internal implementation =======================//
    private static void isInitialized() {
        // Checks only the actor system, which is enough for the put APIs because both initialize
        // methods create the put master.
        if (system == null) {
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    /**
     * Stricter check for transfers: besides the system it needs non-empty source and temp queue
     * names and non-zero fetch, put and delete counts; e.g. after initializeOnlyForStoringIds the
     * counts are still 0, so it throws.
     */
    private static void isInitializedWithTempQueue() {
        if (system == null ||
                sourceQueuName == null || sourceQueuName.isEmpty() ||
                tempQueueName == null || tempQueueName.isEmpty() ||
                howManyWorkersForDelete == 0 ||
                howManyWorkersForFetch == 0 ||
                howManyWorkersForPut == 0) {
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    /**
     * Passed to the process-wide put master in the slot MainBroker fills with itself to get
     * reports back; it only logs each PutIntoQueueReport and passes anything else to unhandled.
     */
    public static class DefaultResultReceiver extends UntypedActor {

        private final static Logger dfLogger = LoggerFactory.getLogger(DefaultResultReceiver.class);

        public DefaultResultReceiver() {
        }

        public void onReceive(Object o) throws Exception {
            //use this default receiver only if you actually don't care putting message into SQS
            if (o instanceof PutIntoQueueMaster.PutIntoQueueReport) {
                dfLogger.info("Just put id into queue");
            } else {
                unhandled(o);
            }
        }
    }

    /**
     * One-shot actor that runs a single queue-to-queue transfer; it holds the child references
     * created in preStart and stops itself once the delete master reports.
     */
    public static class MainBroker extends UntypedActor {

        private final static Logger logger = LoggerFactory.getLogger(MainBroker.class);

        public final static String ACTOR_NAME = "main-broker-actor";

        private ActorRef fetchActor;
        private ActorRef deleteActor;
        private ActorRef putActor;

        /**
         * Receives the fetch, put and delete final reports, forwarded unchanged as each arrives.
         */
        private ActorRef whoAreInterestedInFinalResult;
        //nullable
        private ActorRef whoAreInterestedInTempResult;
        /**
         * Queue that is fetched from and deleted in; mainBrokerTmpQueueName is the queue messages
         * are put into.
         */
        private String mainBrokerQueueName;
        private String mainBrokerTmpQueueName;

        /**
         * Private, so instances come only from props(), whose factory captures the arguments.
         */
        private MainBroker(
                ActorRef whoAreInterestedInFinalResult,
                ActorRef whoAreInterestedInTempResult,
                final String paramQueueName,
                final String paramTempQueueName) {
            this.whoAreInterestedInFinalResult = whoAreInterestedInFinalResult;
            this.mainBrokerQueueName = paramQueueName;
            this.mainBrokerTmpQueueName = paramTempQueueName;
            this.whoAreInterestedInTempResult = whoAreInterestedInTempResult;
        }

        public static Props props (final ActorRef whoAreInterestedInFinalResult,
                                   final ActorRef whoAreInterestedInTmpResult,
                                   final String pQueueName,
                                   final String pTempQueueName) {
            // The factory lets Akka construct the actor itself with constructor arguments, since
            // actors cannot be created with new outside Akka's creation path.
            return new Props(new UntypedActorFactory() {
                public Actor create() throws Exception {
                    return new MainBroker(
                            whoAreInterestedInFinalResult,
                            whoAreInterestedInTmpResult,
                            pQueueName,
                            pTempQueueName
                            );
                }
            });
        }

        @Override
        public void onReceive(Object o) throws Exception {
            if (o.equals("Start")) {
                // Starts the pipeline; a broker that never gets "Start" stays idle.
                fetchActor.tell(new FetchFromQueueMaster.StartFetchingMessage(), null);
            } else if (o instanceof FetchFromQueueMaster.FetchFromQueueTempReport) {
                logger.info("onReceive() : receive FetchFromQueueTempReport");
                FetchFromQueueMaster.FetchFromQueueTempReport tempReport =
                    (FetchFromQueueMaster.FetchFromQueueTempReport) o;
                // Each fetched batch is handled on its own: bodies go to the optional temp
                // listener and the full Message objects go to the put master.
                List<Message> messages = tempReport.messages;
                //send to result receiver work
                if(whoAreInterestedInTempResult != null){
                    // The temp listener gets plain body strings, e.g. two messages with bodies "a"
                    // and "b" arrive as ["a", "b"], with this broker as sender.
                    List<String> bodyList = new ArrayList<String>();
                    for (Message eachMessage : messages){
                        bodyList.add(eachMessage.getBody());
                    }
                    whoAreInterestedInTempResult.tell(bodyList, getSelf());
                }

                //put into queue
                PutIntoQueueMaster.PutTheseAWSMessages putTheseAWSMessages =
                    new PutIntoQueueMaster.PutTheseAWSMessages(messages);
                // Deletion waits for the put report handled below, so the origin queue keeps each
                // message until the put master reports it sent.
                putActor.tell(putTheseAWSMessages, null);

            } else if (o instanceof PutIntoQueueMaster.PutIntoQueueTempReport) {
                logger.info("onReceive() : receive PutIntoQueueTempReport");
                PutIntoQueueMaster.PutIntoQueueTempReport putIntoQueueTempReport =
                (PutIntoQueueMaster.PutIntoQueueTempReport) o;
                // Only messages the put master lists as successfully sent are passed on for
                // deletion; the rest stay in the origin queue.
                List<Map<String, String>> successfulySended = putIntoQueueTempReport.wasSuccessfulSended.messages;
                //delete from queue
                DeleteFromQueueMaster.DeleteTheseMessages deleteTheseMessages =
                    new DeleteFromQueueMaster.DeleteTheseMessages(successfulySended);

                // The delete master works on the origin queue, so this step removes the messages
                // already copied to the destination.
                deleteActor.tell(deleteTheseMessages, null);

            } else if (o instanceof PutIntoQueueMaster.PutIntoQueueReport) {
                // Final reports are forwarded unchanged and the matching child is stopped; the
                // broker itself stops only after the delete report.
                logger.info("onReceive() : receive PutIntoQueueReport");

                //send report to result receiver
                whoAreInterestedInFinalResult.tell(o, getSelf());
                logger.info("onReceive() : stop PutIntoQueueMaster");
                getContext().stop(putActor);
            } else if (o instanceof FetchFromQueueMaster.FetchFromQueueReport) {
                logger.info("onReceive() : receive FetchFromQueueReport");

                //send report to result receiver
                whoAreInterestedInFinalResult.tell(o, getSelf());
                logger.info("onReceive() : stop FetchFromQueueMaster");
                getContext().stop(fetchActor);
            } else if (o instanceof DeleteFromQueueMaster.DeleteFromQueueReport){
                logger.info("onReceive() : receive DeleteFromQueueReport");
                //send report to result receiver
                whoAreInterestedInFinalResult.tell(o, getSelf());
                logger.info("onReceive() : stop DeleteFromQueueMaster");
                getContext().stop(deleteActor);
                logger.info("onReceive() : stop myself");
                // Stopping the broker also stops any children still running, such as a fetch or
                // put master whose final report has not arrived yet.
                getContext().stop(getSelf());
            } else {
                unhandled(o);
            }
        }

        /**
         * Children are built here, before the first message, so fetchActor, deleteActor and
         * putActor are set when "Start" arrives; each gets this broker's reference, which is where
         * their reports come back.
         */
        @Override
        public void preStart() {
            // Fetch and delete both target mainBrokerQueueName, the origin; only the put master
            // targets the destination queue.
            fetchActor = getContext().actorOf(FetchFromQueueMaster.props(mainBrokerQueueName,
                                                                         SqsManager.regionName,
                                                                         SqsManager.howManyWorkersForFetch,
                                                                         getSelf()));

            deleteActor = getContext().actorOf(DeleteFromQueueMaster.props(mainBrokerQueueName,
                                                                           SqsManager.regionName,
                                                                           SqsManager.howManyWorkersForDelete,
                                                                           getSelf()));

            putActor = getContext().actorOf(PutIntoQueueMaster.props(mainBrokerTmpQueueName,
                                                                     SqsManager.regionName,
                                                                     SqsManager.howManyWorkersForPut,
                                                                     getSelf()));
        }

    }
}
