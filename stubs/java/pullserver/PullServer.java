package pullserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pull server, which can't be had here: a small HTTP server on loopback that
 * answers the calls the handheld app makes, with the parameter and JSON field names the app uses.
 * It keeps real state, loaded from a data file (stubs/pulls.json); pulls added to that file while
 * it runs join the queue. The printer is a device, so printed forms are written to its output.
 * Run alone: java pullserver.PullServer PORT DATAFILE (port 0 takes a free one).
 */
public class PullServer {
    public static class Package {
        public long PackageID;
        public String PackageSize;
        public String Position;
        public boolean Found;
        public boolean Lost;
        public boolean ManuallyFound;
    }

    public static class Pull {
        public long PullRequestID;
        public String TransactionID;
        public String CustomerName;
        public boolean IsPrepull;
        public long PackagesRequested;
        public List<Package> Packages = new ArrayList<>();
        /** Set on each grab: the pull was grabbed before and not finished. */
        public boolean InComplete;
        /** WAITING, PULLING, DELIVERED, CUSTOMERNOTPRESENT or PREPULLED. */
        public String Status = "WAITING";
        public String UserName;
        public boolean ManuallyVerifiedCustomer;
        public String PrepullPosition;
    }

    /** The data file's layout. */
    static class Data {
        boolean AlertShelversAlso;
        List<String> Positions = new ArrayList<>();
        List<Pull> Pulls = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final File dataFile;
    private final PrintStream out;
    private final HttpServer server;
    private Data data = new Data();

    public PullServer(File dataFile, int port, PrintStream out) throws IOException {
        this.dataFile = dataFile;
        this.out = out;
        loadNewPulls();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PullServer server = new PullServer(new File(args[1]), Integer.parseInt(args[0]), System.out);
        System.out.println("Pull server stand-in on port " + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Pull pull(long pullRequestID) {
        for (Pull p : data.Pulls)
            if (p.PullRequestID == pullRequestID)
                return p;
        return null;
    }

    /** Reads the data file and adds the pulls it holds that are not known yet. */
    private void loadNewPulls() throws IOException {
        Data read = gson.fromJson(Files.readString(dataFile.toPath()), Data.class);
        data.AlertShelversAlso = read.AlertShelversAlso;
        data.Positions = read.Positions;
        for (Pull p : read.Pulls)
            if (pull(p.PullRequestID) == null)
                data.Pulls.add(p);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getRawQuery();
        out.println("stand-in: " + call + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)));
        Map<String, String> q = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        int status = 200;
        String body;
        try {
            loadNewPulls();
            body = answer(call, q);
            if (body == null) {
                status = 404;
                body = "Unknown call or pull";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String call, Map<String, String> q) {
        switch (call) {
            case "checkpullqueue": {
                long count = 0, max = 0;
                for (Pull p : data.Pulls)
                    if (p.Status.equals("WAITING")) {
                        count++;
                        max = Math.max(max, transactionNumber(p.TransactionID));
                    }
                Map<String, Object> result = new HashMap<>();
                result.put("Count", count);
                result.put("MaxTransactionID", max);
                result.put("AlertShelversAlso", data.AlertShelversAlso);
                return gson.toJson(result);
            }
            case "grabnextpull":
                return gson.toJson(grab(q.get("username"), Long.parseLong(q.get("PullRequestID"))));
            case "CheckStatusOfPull":
                return checkStatus(q.get("username"), q.get("TransactionID"));
            case "ValidPosition":
                return String.valueOf(data.Positions.contains(q.get("Position")));
        }
        Pull p = pull(Long.parseLong(q.get("PullRequestID")));
        if (p == null)
            return null;
        switch (call) {
            case "PulledPackage":
                for (Package pkg : p.Packages)
                    if (pkg.PackageID == Long.parseLong(q.get("PackageID"))) {
                        pkg.Found = Boolean.parseBoolean(q.get("Found"));
                        pkg.Lost = !pkg.Found;
                        pkg.ManuallyFound = Boolean.parseBoolean(q.get("ManuallyFound"));
                        return "true";
                    }
                return null;
            case "PullCompleted":
                p.Status = "DELIVERED";
                p.UserName = q.get("UserName");
                p.ManuallyVerifiedCustomer = Boolean.parseBoolean(q.get("ManuallyVerifiedCustomer"));
                return "true";
            case "CustomerNotPresent":
                p.Status = "CUSTOMERNOTPRESENT";
                return "true";
            case "PrepullLocationUpdate":
                p.UserName = q.get("UserName");
                p.PrepullPosition = q.get("Position");
                return "true";
            case "PrepullCompleted":
                p.Status = "PREPULLED";
                return "true";
            case "PrintForms":
                return print(p, q.get("FormName"));
        }
        return null;
    }

    /**
     * PullRequestID 0: the user's own unfinished pull, else the next waiting one, which becomes
     * the user's. A positive ID: that pull, when it can be grabbed. Nothing: no packages.
     */
    private Pull grab(String userName, long pullRequestID) {
        Pull grabbed = null;
        if (pullRequestID > 0) {
            Pull p = pull(pullRequestID);
            if (p != null && canGrab(p, userName))
                grabbed = p;
        } else {
            for (Pull p : data.Pulls)
                if (grabbed == null && p.Status.equals("PULLING") && p.UserName.equals(userName))
                    grabbed = p;
            for (Pull p : data.Pulls)
                if (grabbed == null && p.Status.equals("WAITING"))
                    grabbed = p;
        }
        if (grabbed == null)
            return new Pull();
        grabbed.InComplete = !grabbed.Status.equals("WAITING");
        grabbed.Status = "PULLING";
        grabbed.UserName = userName;
        return grabbed;
    }

    /** A waiting pull, the user's own unfinished one, or one whose customer came back later. */
    private boolean canGrab(Pull p, String userName) {
        return p.Status.equals("WAITING") || p.Status.equals("CUSTOMERNOTPRESENT")
                || (p.Status.equals("PULLING") && p.UserName.equals(userName));
    }

    private String checkStatus(String userName, String transactionID) {
        Pull found = null;
        long wanted = transactionNumber(transactionID);
        for (Pull p : data.Pulls)
            if (wanted >= 0 && transactionNumber(p.TransactionID) == wanted)
                found = p;
        Map<String, Object> result = new HashMap<>();
        result.put("PullRequestID", found != null && canGrab(found, userName) ? found.PullRequestID : 0);
        if (found == null) {
            result.put("Message", "No pull for transaction # " + transactionID);
            return gson.toJson(result);
        }
        String state;
        switch (found.Status) {
            case "WAITING": state = "is waiting to be pulled"; break;
            case "PULLING": state = "is being pulled by " + found.UserName; break;
            case "DELIVERED": state = "was delivered"; break;
            case "CUSTOMERNOTPRESENT": state = "is waiting for the customer"; break;
            default: state = "was prepulled to " + found.PrepullPosition;
        }
        result.put("Message", "Transaction # " + found.TransactionID + " " + state);
        return gson.toJson(result);
    }

    private static long transactionNumber(String transactionID) {
        try {
            return Long.parseLong(transactionID.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String print(Pull p, String formName) {
        StringBuilder form = new StringBuilder("---- " + formName + " ----\n");
        form.append("Pull ").append(p.PullRequestID).append(p.IsPrepull ? " (prepull)" : "")
                .append(", Tran# ").append(p.TransactionID).append(", ").append(p.CustomerName).append('\n');
        switch (formName) {
            case "PACKAGELIST":
            case "LOSTPACKAGE":
                for (Package pkg : p.Packages)
                    if (formName.equals("PACKAGELIST") || pkg.Lost)
                        form.append(pkg.Position).append("  ").append(pkg.PackageID).append("  ").append(pkg.PackageSize)
                                .append(pkg.Lost ? "  LOST" : "").append('\n');
                break;
            case "PREPULLSLIP":
                form.append(p.Packages.size()).append(" packages\n");
                break;
            case "WAITSLIP":
                form.append("Customer # ").append(p.TransactionID.substring(Math.max(0, p.TransactionID.length() - 4))).append('\n');
                break;
            default:
                throw new IllegalArgumentException("Unknown form " + formName);
        }
        out.print(form);
        return "Printed";
    }
}
