package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import akka.actor.ActorSystem;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreIdsTest {

    private static final String QUEUE = Queues.freshName("ids");

    private static ActorSystem system;

    @BeforeClass
    public static void initialize() {
        system = ActorSystem.create();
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
    public void movesNeedATempQueueInitialization() {
        assertThrows(ServiceException.class,
                () -> SqsManager.transferDnaIdsFromQueueToTempQueue(system.deadLetters(), system.deadLetters()));
        assertThrows(ServiceException.class, () -> SqsManager.transferDnaIdsFromTempQueueBack(system.deadLetters()));
    }
}
