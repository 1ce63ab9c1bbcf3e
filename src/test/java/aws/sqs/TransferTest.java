/*
 * Tests the move from the source queue to the temp queue. The first test stores 24 ids through
 * SqsManager, moves them, gathers the lists that reach the temp receiver, and checks both queues
 * and the final report. The second drives a FetchFromQueueMaster directly: one run on an empty
 * queue ends in a report of zero, and a second StartFetchingMessage after that report starts a new
 * fetch.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Inbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import scala.concurrent.duration.Duration;

public class TransferTest {

    @Test
    @SuppressWarnings("unchecked")
    public void idsMoveToTheTempQueue() throws Exception {
        ActorSystem system = ActorSystem.create();
        try {
            String source = Queues.freshName("ids");
            String temp = Queues.freshName("tmp");
            SqsManager.initializeWithTempQueue(system, source, temp, Queues.REGION, 2, 2, 2);
            List<String> ids = Queues.ids("id", 24);
            SqsManager.putDnaAccountIdIntoQueue(Collections.singletonList(ids));
            String sourceUrl = Queues.url(source);
            // Waits for all 24 ids to be stored, so the transfer starts with a full queue.
            Queues.await(() -> Queues.count(sourceUrl) == 24);
            Inbox finalReceiver = Inbox.create(system);
            Inbox tempReceiver = Inbox.create(system);

            SqsManager.transferDnaIdsFromQueueToTempQueue(finalReceiver.getRef(), tempReceiver.getRef());

            List<String> received = new ArrayList<>();
            // The ids reach the temp receiver as lists in batches of any size; the loop gathers
            // until 24 have come, and each receive fails after 30 s of silence.
            while (received.size() < ids.size()) {
                received.addAll((List<String>) tempReceiver.receive(Duration.create(30, TimeUnit.SECONDS)));
            }
            // Workers deliver in any order; sorting makes the list comparable with the padded ids.
            received.sort(null);
            assertEquals(ids, received);
            // Zero here counts in-flight messages too, so the ids were deleted from the source
            // queue, not only received.
            Queues.await(() -> Queues.count(sourceUrl) == 0);
            assertEquals(ids, Queues.bodies(Queues.receive(Queues.url(temp), 24)));
            // the fetch workers stop about 50 s after the queue ran empty
            FetchFromQueueMaster.FetchFromQueueReport report =
                    (FetchFromQueueMaster.FetchFromQueueReport) finalReceiver.receive(Duration.create(3, TimeUnit.MINUTES));
            // The final report counts every message moved, 24 here.
            assertEquals(24, report.numberOfMessages);
        } finally {
            system.shutdown();
        }
    }

    @Test
    public void fetchMasterFetchesAgainAfterItsReport() throws Exception {
        ActorSystem system = ActorSystem.create();
        try {
            String queue = Queues.freshName("ids");
            String url = Queues.sqs.createQueue(queue).getQueueUrl();
            Inbox receiver = Inbox.create(system);
            // One worker, and receiver gets both the final and the temp reports.
            ActorRef master = system.actorOf(FetchFromQueueMaster.props(queue, Queues.REGION, 1, receiver.getRef()));
            master.tell(new FetchFromQueueMaster.StartFetchingMessage(), null);
            FetchFromQueueMaster.FetchFromQueueReport report =
                    (FetchFromQueueMaster.FetchFromQueueReport) receiver.receive(Duration.create(3, TimeUnit.MINUTES));
            // A report of zero shows the first run ended on an empty queue.
            assertEquals(0, report.numberOfMessages);

            Queues.sqs.sendMessage(url, "id");
            master.tell(new FetchFromQueueMaster.StartFetchingMessage(), null);

            FetchFromQueueMaster.FetchFromQueueTempReport tempReport =
                    (FetchFromQueueMaster.FetchFromQueueTempReport) receiver.receive(Duration.create(30, TimeUnit.SECONDS));
            // Here the temp report is read as SQS Message objects, taken from its messages field.
            assertEquals("id", tempReport.messages.get(0).getBody());
        } finally {
            system.shutdown();
        }
    }
}
