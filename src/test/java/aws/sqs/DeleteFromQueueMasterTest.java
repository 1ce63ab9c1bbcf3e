package aws.sqs;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;
import akka.actor.Inbox;

import com.amazonaws.services.sqs.model.Message;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import scala.concurrent.duration.Duration;

public class DeleteFromQueueMasterTest {

    @Test
    public void deletesTheGivenMessages() throws Exception {
        ActorSystem system = ActorSystem.create();
        try {
            String queue = Queues.freshName("delete");
            String url = Queues.sqs.createQueue(queue).getQueueUrl();
            for (String id : Queues.ids("delete", 3)) {
                Queues.sqs.sendMessage(url, id);
            }
            List<Message> messages = Queues.receive(url, 3);
            Inbox receiver = Inbox.create(system);

            system.actorOf(DeleteFromQueueMaster.props(queue, Queues.REGION, 2, receiver.getRef()))
                    .tell(new DeleteFromQueueMaster.DeleteTheseAWSMessages(messages), null);

            DeleteFromQueueMaster.DeleteFromQueueTempReport report =
                    (DeleteFromQueueMaster.DeleteFromQueueTempReport) receiver.receive(Duration.create(30, TimeUnit.SECONDS));
            assertEquals(3, report.wasSuccessfulSended.messages.size());
            assertEquals(0, Queues.count(url));
        } finally {
            system.shutdown();
        }
    }
}
