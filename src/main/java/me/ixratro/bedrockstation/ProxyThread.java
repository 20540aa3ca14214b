/*
 * Relays UDP between local clients and one remote server on a single thread. A listening channel
 * on all interfaces takes datagrams from clients; each distinct client address gets its own
 * channel on an ephemeral port that forwards to the remote server and passes replies back out
 * through the listening channel to that client. One Selector watches every channel, and
 * channelToHandler maps each channel to the handler to run when it is readable. Besides terminate,
 * which only flips the volatile running flag from another thread, the work happens inside run.
 */
package me.ixratro.bedrockstation;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class ProxyThread extends Thread {
    private volatile boolean running = true;
    InetSocketAddress remoteServerAddress;

    HashMap<String, DatagramChannel> addressToServer;
    /**
     * Identity map, so lookups use the exact channel object registered with the selector.
     */
    IdentityHashMap<Object, Lambda> channelToHandler;
    DatagramChannel server;
    Selector selector;

    public ProxyThread(InetSocketAddress remoteServerAddress) throws Exception {
        this.remoteServerAddress = remoteServerAddress;
        channelToHandler = new IdentityHashMap<>();
        addressToServer = new HashMap<>();
        // Selector.open runs here, so its failure is thrown from the constructor rather than from
        // run.
        selector = Selector.open();
    }

    public void terminate() {
        running = false;
    }

    public void run() {
        try {
            server = this.createServer();
            while (running) {
                // Waits at most 1000 ms, so a cleared running flag is noticed within about a
                // second even without traffic.
                selector.select(1000);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                while(keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    SelectableChannel masterChannel = key.channel();
                    if (
                            !(masterChannel instanceof DatagramChannel)
                    ) {
                        keyIterator.remove();
                        continue;
                    }
                    DatagramChannel channel = (DatagramChannel) masterChannel;

                    if (key.isReadable()) {
                        // A handler's exception is logged and the loop goes on, so one bad
                        // datagram does not end the relay.
                        try {
                            channelToHandler
                                    .get(channel)
                                    .run();
                        } catch (Exception exception) {
                            Log.w("org.example.bedrockstation", Log.getStackTraceString(exception));
                        }
                    }
                    // A selector never clears selectedKeys itself; without this remove the key
                    // would be handled again on the next pass.
                    keyIterator.remove();
                }
            }
            server.close();
            selector.close();
        } catch (Exception exception) {
            Log.w("org.example.bedrockstation", Log.getStackTraceString(exception));
        }
    }

    public DatagramChannel createServer() throws Exception {
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(
                new InetSocketAddress(
                        "0.0.0.0",
                        remoteServerAddress.getPort()
                )
        );
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        channel.configureBlocking(false);
        channelToHandler.put(
                channel,
                () -> this.onServerCanRead(channel)
        );
        channel.register(selector, SelectionKey.OP_READ);
        System.out.println("Redirecting UDP connections from (0.0.0.0:" + remoteServerAddress.getPort() + ")" + " to (" + remoteServerAddress.getHostString() + ":" + remoteServerAddress.getPort() + ")");
        return channel;
    }
    /**
     * bind(null) picks a free ephemeral port, so each client has its own source port towards the
     * remote server and replies arrive on the channel whose handler already holds that client's
     * address.
     */
    public DatagramChannel createClientFinalServer(SocketAddress socketAddress) throws Exception {
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(
                null
        );
        channel.configureBlocking(false);
        channelToHandler.put(
                channel,
                () -> this.onClientFinalServerCanRead(channel, socketAddress)
        );
        channel.register(selector, SelectionKey.OP_READ);
        return channel;
    }

    /**
     * receive copies one datagram into the 64 KiB buffer and advances position by its length, so
     * wrapping the array from 0 to that position sends exactly the received bytes. The reply
     * leaves through the listening channel, so the client sees it come from the port it contacted.
     */
    public void onClientFinalServerCanRead(DatagramChannel clientFinalServer, SocketAddress clientAddress) throws Exception { 
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        clientFinalServer.receive(buffer);
        int limit = buffer.position();
        byte[] array = buffer.array();
        ByteBuffer finalBuffer = ByteBuffer.wrap(array, 0, limit);
        server.send(finalBuffer, clientAddress);
    }

    /**
     * Same copy as above, keeping the sender's address to pick, or create, its forwarding channel
     * before the bytes go to the remote server.
     */
    public void onServerCanRead(DatagramChannel serverChannel) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        SocketAddress clientAddress = serverChannel.receive(buffer);
        int limit = buffer.position();
        byte[] array = buffer.array();
        DatagramChannel clientFinalServer = this.getClientFinalConnection(clientAddress);
        clientFinalServer.send(
                ByteBuffer.wrap(array, 0, limit),
                remoteServerAddress
        );
    }

    /**
     * Keyed by the address's toString, which holds host and port, so two clients on one IP with
     * different ports get separate channels. Entries stay for the life of the thread.
     */
    public DatagramChannel getClientFinalConnection(SocketAddress clientAddress) throws Exception {
        DatagramChannel alreadyCreated = addressToServer.get(clientAddress.toString());
        if (alreadyCreated != null) {
            return alreadyCreated;
        }
        DatagramChannel clientFinalServer = createClientFinalServer(clientAddress);
        if (clientAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) clientAddress;
            System.out.println("New UDP Client at (" + inetSocketAddress.getHostString() + ":" + inetSocketAddress.getPort() + ")");
        }
        addressToServer.put(clientAddress.toString(), clientFinalServer);
        return clientFinalServer;
    }
}
