/*
 * Checks that a DeleteFromQueueMaster with two workers deletes SQS messages by their receipt
 * handles and reports only the deletions that worked. Each test gets its own actor system and a
 * fresh queue holding three messages, already received so their receipt handles are at hand.
 * deleteAndReport hands the master the received messages and blocks on an Inbox for its temp
 * report.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;
import akka.actor.Inbox;

import com.amazonaws.services.sqs.model.Message;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scala.concurrent.duration.Duration;

public class DeleteFromQueueMasterTest {

    private ActorSystem system;
    private String queue;
    private String url;
    private List<Message> messages;

    @Before
    public void receiveThreeMessages() {
        system = ActorSystem.create();
        queue = Queues.freshName("delete");
        url = Queues.sqs.createQueue(queue).getQueueUrl();
        for (String id : Queues.ids("delete", 3)) {
            Queues.sqs.sendMessage(url, id);
        }
        messages = Queues.receive(url, 3);
    }

    @After
    public void shutdown() {
        system.shutdown();
    }

    @Test
    public void deletesTheGivenMessages() throws Exception {
        assertEquals(3, deleteAndReport().wasSuccessfulSended.messages.size());
        // Queues.count also counts in-flight messages, so zero means all three were deleted and
        // not merely hidden.
        assertEquals(0, Queues.count(url));
    }

    @Test
    public void reportsOnlyTheMessagesThatWereDeleted() throws Exception {
        // the first message is received again: the receipt handle held here no longer deletes it
        Queues.sqs.changeMessageVisibility(url, messages.get(0).getReceiptHandle(), 0);
        // The other two messages are normally still in flight from the receive in the setup, so
        // the one received here is the first message, with a new receipt handle.
        Queues.receive(url, 1);

        assertEquals(2, deleteAndReport().wasSuccessfulSended.messages.size());
        assertEquals(1, Queues.count(url));
    }

    private DeleteFromQueueMaster.DeleteFromQueueTempReport deleteAndReport() throws Exception {
        Inbox receiver = Inbox.create(system);
        // The report goes to the receiver given in props, not to the sender, so a null sender is
        // enough.
        system.actorOf(DeleteFromQueueMaster.props(queue, Queues.REGION, 2, receiver.getRef()))
                .tell(new DeleteFromQueueMaster.DeleteTheseAWSMessages(messages), null);
        // Inbox.receive throws when nothing arrives within 30 s, and the cast fails if the first
        // message is of another type.
        return (DeleteFromQueueMaster.DeleteFromQueueTempReport) receiver.receive(Duration.create(30, TimeUnit.SECONDS));
    }
}
