package example;

import akka.actor.ActorSystem;
import akka.actor.Inbox;

import aws.sqs.SqsManager;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

/**
 * The library as its caller uses it: stores a few DNA account ids, moves them to the temp queue,
 * and makes an access token. The README runs it against the SQS stand-in of stubs/sqs.
 */
public class Example {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("example");
        try {
            String run = UUID.randomUUID().toString();
            // A random run suffix keeps the queues of separate runs apart; every stage gets one
            // worker.
            SqsManager.initializeWithTempQueue(system, "example-ids-" + run, "example-tmp-" + run, "US_EAST_1", 1, 1, 1);
            List<String> ids = Arrays.asList("dna-1", "dna-2", "dna-3");
            SqsManager.putDnaAccountIdIntoQueue(Collections.singletonList(ids));
            // the put runs in the background: let it create the queue and store the ids first
            Thread.sleep(3000);

            // the final reports come after 15 idle minutes: this example does not wait for them
            Inbox tempReceiver = Inbox.create(system);
            // Dead letters drop the final reports, which this example never reads.
            SqsManager.transferDnaIdsFromQueueToTempQueue(system.deadLetters(), tempReceiver.getRef());
            List<String> moved = new ArrayList<>();
            while (moved.size() < ids.size()) {
                // The ids may come in several lists; each wait lasts up to a minute.
                moved.addAll((List<String>) tempReceiver.receive(Duration.create(1, TimeUnit.MINUTES)));
            }
            System.out.println("moved to the temp queue: " + moved);

            // Encoding and then decoding shows the token round trip.
            String encoded = Token.createAccessToken("dna-1", "phone", "1.0", "android", "14", "1080x2400").encode();
            System.out.println("access token: " + encoded);
            System.out.println("decoded: " + Token.decode(encoded));
        } finally {
            system.shutdown();
            // Lets the actors stop before main returns.
            system.awaitTermination();
        }
    }
}
