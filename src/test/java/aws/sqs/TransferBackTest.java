/*
 * Fills a fresh temp queue with twelve ids by hand, then checks that SqsManager moves them all
 * back into its source queue and that none remain in the temp queue.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;

import java.util.List;

import org.junit.Test;

public class TransferBackTest {

    @Test
    public void idsMoveBackFromTheTempQueue() {
        ActorSystem system = ActorSystem.create();
        try {
            String source = Queues.freshName("ids");
            String temp = Queues.freshName("tmp");
            String tempUrl = Queues.sqs.createQueue(temp).getQueueUrl();
            List<String> ids = Queues.ids("id", 12);
            for (String id : ids) {
                Queues.sqs.sendMessage(tempUrl, id);
            }
            // The source queue is not created here; Queues.url later waits for the actors to
            // create it.
            SqsManager.initializeWithTempQueue(system, source, temp, Queues.REGION, 2, 2, 2);

            // The reports go to deadLetters; the test checks the queues instead.
            SqsManager.transferDnaIdsFromTempQueueBack(system.deadLetters());

            // A count of zero includes in-flight messages, so the ids were deleted from the temp
            // queue.
            Queues.await(() -> Queues.count(tempUrl) == 0);
            assertEquals(ids, Queues.bodies(Queues.receive(Queues.url(source), 12)));
        } finally {
            system.shutdown();
        }
    }
}
