package com.ralbetra.x1.network;

import android.os.NetworkOnMainThreadException;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LookupMechanism extends AppCompatActivity {

    private static final String DISCOVER_MESSAGE = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: urn:gira-de:device:Device:1\r\n";
    private static final String IP_ADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * volatile because stopDetecting runs on another thread than the receive loop. The loop sees
     * the flag only after the current receive returns, which can take up to 10 seconds.
     */
    private volatile boolean stopReceiving = false;

    public void stopDetecting(){
        stopReceiving = true;
    }

    /**
     * Returns group 1 of the first match, or the empty string. DOTALL lets the lazy group cross
     * line breaks.
     */
    private static String find(String pattern, String text){
        String result;
        Pattern regex = Pattern.compile(pattern,
                Pattern.DOTALL);
        Matcher matcher = regex.matcher(text);
        if (matcher.find()) result = matcher.group(1);
        else result = "";
        return result;
    }

    public static boolean isVisuDevice(String deviceXML){
        String capabilities = find("<capabilities>(.*?)</capabilities>", deviceXML);
        if (capabilities.isEmpty()){
            // try hardware number
            return isX1(deviceXML);
        } else {
            // \b requires Visu as a whole word, e.g. "Visu, Audio" matches but "Visualization"
            // does not.
            Pattern pattern = Pattern.compile(".*\\bVisu\\b.*");
            Matcher matcher = pattern.matcher(capabilities);
            return matcher.matches();
        }
    }

    private static boolean isX1(String deviceXML){
        String hardwareNumber = find("<modelNumber>(.*?)</modelNumber>", deviceXML);
        return !hardwareNumber.isEmpty() && hardwareNumber.contains("GIGSRVKX02");
    }

    private boolean getAdditionalData(String location){
        HttpURLConnection con = null;
        boolean visuDevice = false;
        try{
            URL url = new URL(location);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                // '\r' replaces each stripped line ending, so a tag split across lines still
                // matches under DOTALL.
                content.append(inputLine).append('\r');
            }
            in.close();
            // Any failure to connect, read or parse leaves the device counted as not matching.
            visuDevice = isVisuDevice(content.toString());
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }
        return visuDevice;
    }

    private String getLocation(String data){
        // Takes the text after "LOCATION: " up to the next space. This relies on the receive loop
        // having turned every CRLF into a space, so the URL ends where its header line ended.
        return find("LOCATION: (.*?) ", data);
    }

    private String getIpAddress(String data){
        String address;
        String location = getLocation(data);
        Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(location);
        if (matcher.find()) address = matcher.group();
        else address = "0.0.0.0";
        return address;
    }

    private boolean isGiraDevice(String data){
        // Matches only the exact ST value that DISCOVER_MESSAGE searches for.
        return data.contains("ST: urn:gira-de:device:Device:1");
    }

    private boolean checkIsX1(String data){
        boolean result = false;
        if (isGiraDevice(data)){
            String location = getLocation(data);
            // The HTTP fetch runs on the receive thread, so each candidate reply delays the next
            // receive.
            if (!location.isEmpty()) result = getAdditionalData(location.trim());
        }
        return result;
    }

    public void xonedetect(final WebView webView){
        int port = 1900;
        MulticastSocket socket = null;
        try {
            stopReceiving = false;
            // Replies longer than 1024 bytes are truncated, so headers past that point are lost.
            byte[] recBuf = new byte[1024];
            DatagramPacket recDgram = new DatagramPacket(recBuf, recBuf.length);
            socket = new MulticastSocket();
            // Unset on a phone; test runs name the loopback interface so the search stays on the machine.
            String interfaceName = System.getProperty("ssdp.interface");
            if (interfaceName != null) socket.setNetworkInterface(NetworkInterface.getByName(interfaceName));
            socket.joinGroup(InetAddress.getByName("239.255.255.250"));
            DatagramPacket dgram = new DatagramPacket(DISCOVER_MESSAGE.getBytes(),
                    DISCOVER_MESSAGE.getBytes().length,
                    InetAddress.getByName("239.255.255.250"), port);
            socket.setBroadcast(true);
            // Each receive waits at most 10 seconds, and a timeout resends the search so devices
            // that missed it get another chance.
            socket.setSoTimeout(10000);
            socket.send(dgram);
            long lastMSearchSent = System.currentTimeMillis();
            while (!stopReceiving) {
                long timeSinceLastMSearch = System.currentTimeMillis() - lastMSearchSent;
                // A steady stream of replies can keep receive from timing out, so the search is
                // also resent once 10 seconds have passed since the last send.
                if (timeSinceLastMSearch > 10000) {
                    socket.send(dgram);
                    lastMSearchSent = System.currentTimeMillis();
                }
                try {
                    socket.receive(recDgram);
                } catch (SocketTimeoutException e) {
                    socket.send(dgram);
                    lastMSearchSent = System.currentTimeMillis();
                    continue; // nothing new was received
                }
                // CRLF becomes a space so header values end at a space for getLocation. The bytes
                // are decoded with the default charset.
                String data = new String(recDgram.getData(), 0, recDgram.getLength()).replaceAll("\r\n"," ");
                if (checkIsX1(data)){
                    final String address = getIpAddress(data);
                    webView.post(new Runnable(){
                        @Override
                        public void run(){
                            // Each resent search can bring the same device back, so the page may
                            // receive the same address more than once.
                            webView.loadUrl("javascript:window.Gira.OS.MSearchResult('" + address + "')");
                        }
                    });
                }
            }
        } catch (IOException | NetworkOnMainThreadException e){
            e.printStackTrace();
        } finally {
            if (socket != null) socket.close();
        }
    }

}
