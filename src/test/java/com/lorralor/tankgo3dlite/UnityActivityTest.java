/*
 * Drives UnityActivity the way the Unity engine would, calling its public entry points while
 * Robolectric's shadow adapter, devices and sockets stand in for the radio. It then checks the
 * game's messages through GameLog. The helpers follow the order the app needs: checkBluetooth asks
 * to be discoverable, answering that request starts discovery, ACTION_FOUND broadcasts fill the
 * device list, and ClientConnect picks from that list by index. Connecting, accepting and reading
 * run on the app's own threads. So tests wait with await and reach private fields through
 * reflection to join a thread or to have a peer arrive. Two nested shadows make socket creation or
 * listening throw.
 */
package com.lorralor.tankgo3dlite;

import static com.lorralor.tankgo3dlite.GameLog.await;
import static com.lorralor.tankgo3dlite.GameLog.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    /**
     * Game object name plus the dot that the UnityPlayer stub puts before the method, so every
     * expected message starts with it.
     */
    private static final String GAME = "BlueToothUnit.";

    private UnityActivity activity;
    private BluetoothAdapter adapter;
    /**
     * Different addresses make these two distinct devices, and JUnit builds them again for each
     * test.
     */
    private final BluetoothDevice first = device("00:11:22:33:44:01", "First");
    private final BluetoothDevice second = device("00:11:22:33:44:02", "Second");

    @Before
    public void startAsTheEngineDoes() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetooth reports this name back as "BT Device Status: Host".
        adapter.setName("Host");
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Idling the main looper lets posted work run first. The result is the activity started for a
     * result, or null when none was started.
     */
    private IntentForResult checkBluetooth() {
        activity.checkBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answerDiscoverable(int resultCode) {
        // For a discoverable request Android returns the granted duration as the result code, so
        // 120 means accepted and RESULT_CANCELED (0) means declined.
        shadowOf(activity).receiveResult(checkBluetooth().intent, resultCode, null);
    }

    private void find(BluetoothDevice... devices) {
        answerDiscoverable(120);
        for (BluetoothDevice device : devices) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Lets the app's receiver handle each queued ACTION_FOUND broadcast before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothSocket sharedSocket() throws IOException {
        // Tests treat this socket as the app's own connection to the first device, and read its
        // state and streams.
        return first.createRfcommSocketToServiceRecord(new UUID(20110915, 20110915));
    }

    private BluetoothSocket joinFirst() throws Exception {
        find(first, second);
        activity.ClientConnect(0);
        await(GAME + "ReceiveJavaMessage: ClientConnected");
        return sharedSocket();
    }

    /** A join that ends without a connection, then a second join, which must start again. */
    private void joinTwiceWithoutAConnection() throws Exception {
        find(first);
        activity.ClientConnect(0);
        // The failed attempt ends on the app's connect thread, so the test joins it, for at most
        // ten seconds, before joining again.
        Thread connect = ReflectionHelpers.getField(activity, "mConnectThread");
        connect.join(10000);
        assertFalse(connect.isAlive());
        activity.ClientConnect(0);

        assertFalse(messages().contains(GAME + "ReceiveJavaMessage: ClientConnectCancel"));
        // Both attempts report ClientConnectSuccess, so that message means an attempt began, not
        // that it connected.
        assertEquals(2, Collections.frequency(messages(), GAME + "ReceiveJavaMessage: ClientConnectSuccess"));
    }

    private static String last() {
        List<String> messages = messages();
        // Callers use this only after the app has sent something, because an empty log would throw
        // here.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void checkBluetoothSendsNameAndAsksToBeDiscoverable() {
        IntentForResult request = checkBluetooth();

        assertTrue(messages().contains(GAME + "BluetoothMessage: BT Device Status: Host"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        assertEquals(120, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void checkBluetoothWithoutAdapterAsksNothing() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        // With no adapter, no discoverable request is started, so the helper returns null.
        assertNull(checkBluetooth());
        assertEquals(GAME + "BluetoothMessage: BT Device Status: Not Supported.", last());
    }

    @Test
    public void declinedDiscoverableStartsNoDiscovery() {
        answerDiscoverable(Activity.RESULT_CANCELED);

        assertEquals(GAME + "ReceiveJavaMessage: DeviceDisabled", last());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void acceptedDiscoverableStartsDiscovery() {
        answerDiscoverable(120);

        assertTrue(adapter.isDiscovering());
        assertEquals(GAME + "BluetoothMessage: Searching Device...", last());
    }

    @Test
    public void foundDevicesAreSentOnceInOrder() {
        // first is found twice, yet the game receives it only once, and in the order it was first
        // found.
        find(first, second, first);

        List<String> added = new ArrayList<>();
        for (String message : messages()) {
            if (message.startsWith(GAME + "addBTDevice: ")) {
                added.add(message);
            }
        }
        assertEquals(Arrays.asList(GAME + "addBTDevice: First", GAME + "addBTDevice: Second"), added);
    }

    @Test
    public void joinPastTheListConnectsNothingThenAGoodIndexConnects() throws Exception {
        find(first, second);

        // Index 2 is one past the two entries, 0 and 1. The game gets only the "2 2" message and
        // nothing connects. The good index after it then works, so the bad one left nothing in the
        // way.
        activity.ClientConnect(2);
        assertEquals(GAME + "BluetoothMessage: 2 2", last());
        assertFalse(sharedSocket().isConnected());

        activity.ClientConnect(0);
        // ClientConnectSuccess is already there when ClientConnect returns, while ClientConnected
        // comes later from the connect thread and must be awaited.
        assertTrue(messages().contains(GAME + "ReceiveJavaMessage: ClientConnectSuccess"));
        await(GAME + "ReceiveJavaMessage: ClientConnected");
        assertTrue(sharedSocket().isConnected());
    }

    @Test
    public void joinThatFailsToConnectSendsNoConnectedAndCanBeRetried() throws Exception {
        // Closing the socket first makes the app's connect fail, so no ClientConnected follows.
        sharedSocket().close();
        joinTwiceWithoutAConnection();

        assertTrue(messages().contains(GAME + "BluetoothMessage: Connect to device..."));
        assertFalse(messages().contains(GAME + "ReceiveJavaMessage: ClientConnected"));
    }

    /** The device gives no socket to connect with. */
    @Implements(BluetoothDevice.class)
    public static class NoSocketDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("no socket");
        }
    }

    @Test
    @Config(shadows = NoSocketDevice.class)
    public void joinWithoutASocketCanBeRetried() throws Exception {
        // Same retry check as the closed-socket case, but here the failure comes from socket
        // creation.
        joinTwiceWithoutAConnection();
    }

    @Test
    public void hostAcceptsAJoiningPeer() throws Exception {
        checkBluetooth();
        activity.ServerAccept();
        assertTrue(messages().contains(GAME + "ReceiveJavaMessage: ServerAcceptSuccess"));

        Object accept = ReflectionHelpers.getField(activity, "mAcceptThread");
        BluetoothServerSocket listener = ReflectionHelpers.getField(accept, "mmServerSocket");
        // The listening socket sits inside the accept thread. Reporting second as connected on it
        // ends the accept, as a real joining peer would.
        shadowOf(listener).deviceConnected(second);

        await(GAME + "ReceiveJavaMessage: ServerConnected");
    }

    /** The radio can't listen, as when Bluetooth is off. */
    @Implements(BluetoothAdapter.class)
    public static class RadioOff extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = RadioOff.class)
    public void hostingWithoutAListenerReportsItCancelled() {
        checkBluetooth();
        activity.ServerAccept();

        assertFalse(messages().contains(GAME + "ReceiveJavaMessage: ServerAcceptSuccess"));
        // Without a listener, the game gets a cancel instead of a success, and nothing after it.
        assertEquals(GAME + "ReceiveJavaMessage: ServerAcceptCancel", last());
    }

    @Test
    public void hostingAgainOrCancellingStopsListening() {
        checkBluetooth();
        activity.ServerAccept();
        activity.ServerAccept();
        activity.CancelServerAccept(true);

        // The test counts the messages instead of reading the last one: over a repeated
        // ServerAccept and a cancel, ServerAcceptCancel must come exactly once.
        assertEquals(1, Collections.frequency(messages(), GAME + "ReceiveJavaMessage: ServerAcceptCancel"));
    }

    @Test
    public void connectedPeersExchangeBytesUntilCancelled() throws Exception {
        BluetoothSocket socket = joinFirst();

        // A zero byte and 0xff check that raw bytes pass unaltered, not as text.
        byte[] sent = {'f', 'i', 'r', 'e', 0, (byte) 0xff};
        activity.Sendmessage(sent);
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // The app writes on its own thread, so the test waits until all six bytes are in the pipe
        // before reading them in one call.
        await(() -> sink.available() == sent.length);
        byte[] received = new byte[sent.length];
        sink.read(received);
        assertArrayEquals(sent, received);

        // Feeding the socket's input stream reaches the app's reading thread, which passes the
        // text to the game as ReceiveMessage.
        shadowOf(socket).getInputStreamFeeder().write("move 3".getBytes("UTF-8"));
        await(GAME + "ReceiveMessage: move 3");

        activity.CancelConnected(false);
        // The cancel is reported before CancelConnected returns, and the socket is closed by then.
        assertEquals(GAME + "ReceiveJavaMessage: CancelConnected", last());
        assertFalse(socket.isConnected());
    }
}
