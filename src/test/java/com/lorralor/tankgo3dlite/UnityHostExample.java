/*
 * Plays one whole hosting session as a narrated test, and prints each stage instead of asserting
 * it. The launcher opens the licence check, which refuses. Then UnityActivity is started directly,
 * checks Bluetooth, discovers devices, joins by a bad and then a good index, exchanges bytes,
 * disconnects and finally hosts. The stages must keep this order, because each one uses state the
 * earlier ones left in the activity. Its only failure point is await's timeout.
 */
package com.lorralor.tankgo3dlite;

import static com.lorralor.tankgo3dlite.GameLog.await;
import static com.lorralor.tankgo3dlite.GameLog.messages;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the hosts' part: Android starts the app as the launcher does, then, behind the licence
 * check, the Unity engine, the user and the radio drive UnityActivity. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Count of log messages already printed. The log only grows during the run, so subList from
     * here to the end is always valid.
     */
    private int shown;

    private void step(String what) {
        System.out.println(what);
        // With three messages shown and five logged, for example, this prints the last two and
        // then moves shown to five.
        for (String message : messages().subList(shown, messages().size())) {
            System.out.println("    game <- " + message);
        }
        shown = messages().size();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The licence is refused, so the launcher finishes and opens nothing. The two values
        // printed below show this.
        Activity launcher = Robolectric.buildActivity(CheckLicense.class, launch).setup().get();
        System.out.println("Launcher opened " + launch.getComponent().getShortClassName()
                + ": licence refused, finishing=" + launcher.isFinishing()
                + ", UnityActivity opened=" + (shadowOf(launcher).getNextStartedActivity() != null));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("Host phone");
        // Started directly, as if the licence check had passed.
        UnityActivity unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        step("Behind the check, the engine starts UnityActivity");

        unity.checkBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        step("checkBluetooth()");
        // A result code of 120, the requested duration, means the user accepted; this starts
        // discovery.
        shadowOf(unity).receiveResult(shadowOf(unity).getNextStartedActivityForResult().intent, 120, null);
        step("The user accepts the discoverable request");

        BluetoothDevice red = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        BluetoothDevice blue = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(red).setName("Red tank");
        shadowOf(blue).setName("Blue tank");
        // Red tank is broadcast twice to show that the game lists it only once.
        for (BluetoothDevice found : new BluetoothDevice[] {red, blue, red}) {
            unity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        step("The radio finds Red tank, Blue tank and Red tank again");

        unity.ClientConnect(2);
        step("ClientConnect(2), past the list's end");
        unity.ClientConnect(0);
        // ClientConnected comes from the app's connect thread, so it has to be awaited.
        await("BlueToothUnit.ReceiveJavaMessage: ClientConnected");
        step("ClientConnect(0)");

        // The same socket the app connected with, so its streams act as Red tank's end of the
        // link.
        BluetoothSocket peer = red.createRfcommSocketToServiceRecord(new UUID(20110915, 20110915));
        unity.Sendmessage("fire 12,7".getBytes("UTF-8"));
        byte[] received = new byte[64];
        // read blocks until the app's thread has written to the pipe, so no await is needed. count
        // bounds the bytes decoded below.
        int count = shadowOf(peer).getOutputStreamSink().read(received);
        step("Sendmessage(\"fire 12,7\"): the peer received \"" + new String(received, 0, count, "UTF-8") + "\"");
        shadowOf(peer).getInputStreamFeeder().write("move 3,4".getBytes("UTF-8"));
        await("BlueToothUnit.ReceiveMessage: move 3,4");
        step("The peer sends \"move 3,4\"");
        unity.CancelConnected(false);
        // After the cancel, the socket should report not connected.
        step("CancelConnected(false): socket connected=" + peer.isConnected());

        unity.ServerAccept();
        Object accept = ReflectionHelpers.getField(unity, "mAcceptThread");
        BluetoothServerSocket listener = ReflectionHelpers.getField(accept, "mmServerSocket");
        // Simulates Blue tank joining by reporting it on the listener inside the accept thread.
        shadowOf(listener).deviceConnected(blue);
        await("BlueToothUnit.ReceiveJavaMessage: ServerConnected");
        step("ServerAccept(), and Blue tank joins");

        System.out.println("Every message the game received, in order:");
        for (String message : messages()) {
            System.out.println("    " + message);
        }
    }
}
