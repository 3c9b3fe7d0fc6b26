// MongoDB stand-in (MongoDB is not installable here): mongo-java-server with its memory backend on
// 127.0.0.1 and the port given on the command line, 27017 by default.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
