package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import akka.actor.ActorSystem;
import akka.actor.Inbox;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.duration.Duration;

public class StoreIdsTest {

    private static final String QUEUE = Queues.freshName("ids");

    private static ActorSystem system;

    @BeforeClass
    public static void initialize() {
        system = ActorSystem.create();
        // its name ends with QUEUE, but it is another queue
        Queues.sqs.createQueue("other-" + QUEUE);
        SqsManager.initializeOnlyForStoringIds(system, QUEUE, Queues.REGION, 2);
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
    }

    @Test
    public void eachIdBecomesOneMessageOfTheQueue() {
        List<String> many = Queues.ids("many", 23);
        SqsManager.putDnaAccountIdIntoQueue("one");
        SqsManager.putDnaAccountIdIntoQueue(Collections.singletonList(many));

        String url = Queues.url(QUEUE);
        List<String> expected = new ArrayList<>(many);
        expected.add("one");
        expected.sort(null);
        assertEquals(expected, Queues.bodies(Queues.receive(url, 24)));
        assertEquals("1800", Queues.sqs.getQueueAttributes(url, Collections.singletonList("VisibilityTimeout"))
                .getAttributes().get("VisibilityTimeout"));
    }

    @Test
    public void reportsOnlyTheIdsThatWereStored() throws Exception {
        Inbox receiver = Inbox.create(system);
        // SQS refuses the control character of the second id
        List<String> ids = Arrays.asList("stored", "not\u0001stored");

        system.actorOf(PutIntoQueueMaster.props(Queues.freshName("ids"), Queues.REGION, 1, receiver.getRef()))
                .tell(new PutIntoQueueMaster.PutTheseMessages(Collections.singletonList(ids)), null);

        PutIntoQueueMaster.PutIntoQueueTempReport report =
                (PutIntoQueueMaster.PutIntoQueueTempReport) receiver.receive(Duration.create(30, TimeUnit.SECONDS));
        assertEquals(1, report.wasSuccessfulSended.messages.size());
        assertEquals("stored", report.wasSuccessfulSended.messages.get(0).get("body"));
    }

    @Test
    public void movesNeedATempQueueInitialization() {
        assertThrows(ServiceException.class,
                () -> SqsManager.transferDnaIdsFromQueueToTempQueue(system.deadLetters(), system.deadLetters()));
        assertThrows(ServiceException.class, () -> SqsManager.transferDnaIdsFromTempQueueBack(system.deadLetters()));
    }
}
