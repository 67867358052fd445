package com.ge.logiqremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the imaging system, a device that is not rebuilt here. Under Robolectric it sits
 * at the far end of the app's Bluetooth socket and plays the system's side of the link on its
 * own thread, with BluetoothCommandService's framing and the app's LoginPayload messages. Every
 * reply comes from what it was made with and what it received; every packet is kept.
 */
public class ImagingSystem extends Thread {
    private final String operatorId;
    private final String password;
    private final Map<String, Boolean> indicators;
    private final List<String> received = new ArrayList<>();
    private final BluetoothSocket socket;
    /** The GetState value; a run may change it. */
    public volatile String mode;

    public ImagingSystem(String operatorId, String password, String mode, Map<String, Boolean> indicators) throws IOException {
        this.operatorId = operatorId;
        this.password = password;
        this.mode = mode;
        this.indicators = indicators;
        // Robolectric hands every device and UUID the same socket: this reaches the app's
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        setDaemon(true);
    }

    /** Makes the app's connect fail, as an out-of-reach system would. */
    public void unreachable() throws IOException {
        socket.close();
    }

    /** The packets received on a channel so far, as text, in order. */
    public synchronized List<String> received(int channel) {
        List<String> texts = new ArrayList<>();
        for (String packet : received) {
            if (packet.startsWith(channel + ":")) {
                texts.add(packet.substring(packet.indexOf(':') + 1));
            }
        }
        return texts;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
            while (true) {
                int channel = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                synchronized (this) {
                    received.add(channel + ":" + text);
                }

                if (channel == 5) {
                    if (!text.equals(operatorId + "!" + password)) {
                        out.close();
                        return;
                    }
                    send(out, 5, operatorId);
                } else if (channel == 1) {
                    answer(out, text);
                }
            }
        } catch (IOException ex) {
            // The app closed the link
        }
    }

    private void answer(DataOutputStream out, String text) throws IOException {
        LoginPayload request = new LoginPayload();
        request.parse(text);
        String kind = request.getOperatorId();
        String query = request.getPassword();

        if (kind.equals("GetParam") && query.equals("GetState")) {
            send(out, 1, new LoginPayload("GetParamResponse", "GetState", "", mode, "").getMessage());
        } else if (kind.equals("GetParam") && query.equals("FPIndicator")) {
            String on = String.valueOf(indicators.getOrDefault(request.getRegion(), false));
            send(out, 1, new LoginPayload("GetParamResponse", "FPIndicator", request.getRegion(), on, "").getMessage());
        } else if (kind.equals("FireEvent") && indicators.containsKey(query)) {
            boolean on = !indicators.get(query);
            indicators.put(query, on);
            send(out, 1, new LoginPayload("HandleEvent", "FPSetIndicator", query, String.valueOf(on), "").getMessage());
        }
    }

    private static void send(DataOutputStream out, int channel, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(channel);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
