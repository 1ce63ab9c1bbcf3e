/*
 * Checks the guard rules: SqsManager's static calls throw ServiceException before initialization,
 * and the props factories of the three queue masters throw IllegalArgumentException for each bad
 * argument.
 */
package aws.sqs;

import static org.junit.Assert.assertThrows;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import exceptions.ServiceException;

import org.junit.Test;

public class SqsManagerRulesTest {

    @Test
    public void callsBeforeInitializationThrow() {
        // SqsManager's state is static, so these expectations hold only in a JVM where no test has
        // initialized it yet.
        assertThrows(ServiceException.class, SqsManager::getActorSystem);
        assertThrows(ServiceException.class, () -> SqsManager.putDnaAccountIdIntoQueue("id"));
        assertThrows(ServiceException.class, () -> SqsManager.transferDnaIdsFromTempQueueBack(null));
        // Both initializers are given a null actor system here.
        assertThrows(ServiceException.class, () -> SqsManager.initializeOnlyForStoringIds(null, "ids", Queues.REGION, 1));
        assertThrows(ServiceException.class, () -> SqsManager.initializeWithTempQueue(null, "ids", "tmp", Queues.REGION, 1, 1, 1));
    }

    @Test
    public void mastersRefuseBadArguments() {
        ActorSystem system = ActorSystem.create();
        try {
            // deadLetters is a real, non-null receiver, so only the argument under test is bad.
            ActorRef receiver = system.deadLetters();
            // Each call spoils one argument: empty queue name, null region, zero workers, null
            // receiver.
            assertMastersRefuse("", Queues.REGION, 1, receiver);
            assertMastersRefuse("ids", null, 1, receiver);
            assertMastersRefuse("ids", Queues.REGION, 0, receiver);
            assertMastersRefuse("ids", Queues.REGION, 1, null);
        } finally {
            system.shutdown();
        }
    }

    /**
     * props throws at the factory call, before any actor is created.
     */
    private static void assertMastersRefuse(String queue, String region, int workers, ActorRef receiver) {
        assertThrows(IllegalArgumentException.class, () -> PutIntoQueueMaster.props(queue, region, workers, receiver));
        assertThrows(IllegalArgumentException.class, () -> FetchFromQueueMaster.props(queue, region, workers, receiver));
        assertThrows(IllegalArgumentException.class, () -> DeleteFromQueueMaster.props(queue, region, workers, receiver));
    }
}
