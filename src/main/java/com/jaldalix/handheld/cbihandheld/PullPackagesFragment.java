/*
 * Runs a handheld screen that takes one pull request at a time. A Timer polls the server's pull
 * queue, and a button or a scanned receipt claims a pull. Package barcodes are then scanned, or
 * marked by hand, until every package is found or lost. The packages are then handed to a
 * customer, or a prepull is parked at a scanned location. Every server call is a Volley GET string
 * request built from the host and port read again from shared preferences. CurrentPhase decides
 * which barcodes myOnBarcodeRead accepts, ServerProcessing blocks scans while a package or
 * location reply is awaited, PrintLostPackageButtonPressed gates every step that finishes a pull,
 * and the Found and Lost flags in pullRequest drive the counters and the next/previous navigation.
 */
package com.jaldalix.handheld.cbihandheld;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PullPackagesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PullPackagesFragment extends Fragment {
    /**
     * One package of a pull request, filled by Gson. PackageID is compared with the number after
     * ID- in a scanned barcode. Found and Lost can arrive already set for a resumed pull;
     * otherwise they are set by the UpdatePulledPackage reply, which leaves exactly one of them
     * true. A package with neither flag set is still to be pulled and is the kind Previous and
     * Next stop on.
     */
    public class Package {
        public long PackageID;
        public String PackageSize;
        public String Position;
        public boolean Found=false;
        public boolean Lost=false;

        Package() {}
    }
    /**
     * Pull request returned by the grabnextpull call. The last four characters of TransactionID
     * are shown as the number to call out, and the whole ID is matched against receipt barcodes.
     * InComplete makes GrabPullRequest warn that the pull was left unfinished. IsPrepull turns the
     * end of the pull from a customer hand-off into printing a prepull tag and scanning a
     * location.
     */
    public class PullRequest {
        public long PullRequestID;
        /**
         * Shown as-is in the requested counter, while the found, lost and left counters are
         * counted from Packages.
         */
        public long PackagesRequested;
        public String TransactionID;
        public String CustomerName;
        public boolean InComplete;
        public boolean IsPrepull;
        public List<Package> Packages;
    }

    /**
     * Reply to CheckStatusOfPull. Message is shown in a dialog, and a PullRequestID above zero
     * adds an offer to claim that pull at once.
     */
    public class StatusResponse {
        public long PullRequestID;
        public String Message;
    }

    /**
     * Reply to checkpullqueue, which is polled every 10 s. Count fills the pending counter, and
     * MaxTransactionID is compared with LastTransactionIDNotifiedAbout to decide on the notify
     * sound. Because the fields are boxed, Gson leaves a field that is absent from the JSON as
     * null.
     */
    public class PullQueueCheckResult {
        public Long Count;
        public Long MaxTransactionID;
        public Boolean AlertShelversAlso;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Highest MaxTransactionID seen by the queue poll; a later reply with a larger value plays the
     * notify sound. Example: replies of 500, 500 and 502 sound only on the third, and the first
     * one sounds only if InitialCheck is already false.
     */
    Long LastTransactionIDNotifiedAbout=0L;
    /**
     * True until the first parsed queue reply, so the value already waiting when the screen opens
     * becomes the baseline without a sound. It is never set back to true, so restarting the timer
     * after a pull does not silence the next new transaction.
     */
    Boolean InitialCheck=true;
    public PullQueueCheckResult pullQueueCheckResult;
    /**
     * Kept so StopPackageQueueTimer can cancel it. StartPackageQueueTimer puts a new Timer here
     * each time, because a cancelled java.util.Timer cannot be scheduled again.
     */
    Timer PackageQueueCheckTimer;
    TextView pendingPullRequestsTextView;
    TextView currentCountPullRequestsTextView;
    Button grabAPullRequestButton;
    TableLayout pullStatsTableLayout;
    TextView customerNameTextView;
    TextView transactionIDTextView;
    TextView transactionIDLast4TextView;
    TextView countRequestedTextView;
    TextView countRequestedHeadingTextView;
    TextView countFoundTextView;
    TextView countLostTextView;
    TextView countLeftTextView;
    TextView countLeftHeadingTextView;
    TextView pullPositionTextView;
    TextView packageShortIDNumberTextView;
    TextView packageFullIDNumberTextView;
    TextView packageSizeTextView;
    Button previousPackageButton;
    Button lostPackageButton;
    Button manualFoundPackageButton;
    Button nextPackageButton;
    TableLayout deliveryTableLayout;
    TextView deliveryActionTextView;
    TextView deliveryTransactionIDLast4TextView;
    TextView deliveryCustomerNameTextView;
    Button deliveryPrintPrepullTagButton;
    Button deliveryPrintLostPackageClaimButton;
    Button deliveryManualDeliveryButton;
    Button deliveryCustomerNotPresentButton;
    String LastPackageScannedID="";
    /**
     * Index into pullRequest.Packages of the package on screen, and the one UpdatePulledPackage
     * reports. It stays within 0..MaxPackageIndex, and MaxPackageIndex is the list size minus one,
     * set when a pull is grabbed.
     */
    int CurrentPackageIndex=0;
    int MaxPackageIndex=0;
    boolean CurrentPackageLost=false;
    /**
     * CurrentPackageFound and CurrentPackageManuallyFound are the inputs to the next
     * UpdatePulledPackage call. A package scan sets found but not manual, the Manual Found dialog
     * sets both, and the Lost dialog clears both.
     */
    boolean CurrentPackageFound=false;
    boolean CurrentPackageManuallyFound=false;
    public PullRequest pullRequest;
    /**
     * True while a package, location or completion request is waiting for its reply. Only
     * myOnBarcodeRead reads it, rejecting every scan with a buzzer until the reply or error
     * handler clears it. The on-screen buttons are not blocked by it.
     */
    boolean ServerProcessing=false;
    /**
     * Holds the most recent player. Each sound creates a new one, and releasePlayer frees it at
     * the end, so this field can refer to a player that has already been released.
     */
    MediaPlayer mediaPlayer;
    // Each sound gets a new player, which is released once it has played.
    final MediaPlayer.OnCompletionListener releasePlayer=new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    TextView statusTextView;
    /**
     * Host and port are read again from the activity's preferences before each request, so a
     * changed setting takes effect on the next call. When nothing is stored the defaults are
     * server.example and 80.
     */
    private String hostName="";
    private String portNumber="";
    /**
     * Gate for every step that finishes a pull: delivery, customer-not-present, printing the
     * prepull tag and completing the prepull. GrabPullRequest clears it. UpdatePullProgress sets
     * it true when no package is lost and false when any is, and PrintLostPackageClaimSheet sets
     * it true. Example: 3 packages with 1 lost leave it false, so those steps buzz until the claim
     * sheet is requested.
     */
    boolean PrintLostPackageButtonPressed=false;
    View view;
    private String mParam1;
    private String mParam2;
    /**
     * Created with the fragment, so it posts to that thread's looper. It is used only to post
     * colorWhiteRunnable 3000 ms after a red or green flash.
     */
    final Handler handler = new Handler();
    /**
     * This clears the red or green flash set by scans and server callbacks. It is posted 3000 ms
     * after each flash. The transparent background lets whatever lies behind the fragment show
     * through.
     */
    final Runnable colorWhiteRunnable=new Runnable() {
        public void run() {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    /**
     * Takes the values WATCHINGCOUNTER, PULLINGPACKAGES, DELIVERINGPACKAGES, FINISHEDPREPULL and
     * PREPULLLOCATIONSCAN. myOnBarcodeRead compares it with ==, which matches because every
     * assignment uses a string literal, and equal literals are the same interned object. Assigning
     * a string built at run time would make those checks fail.
     */
    String CurrentPhase="WATCHINGCOUNTER";
    private OnFragmentInteractionListener mListener;
    private TextView mTextMessage;

    public PullPackagesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PullPackagesFragment.
     */
    public static PullPackagesFragment newInstance(String param1, String param2) {
        // Stores both strings in the argument Bundle, so onCreate can read them back even after
        // the system recreates the fragment.
        PullPackagesFragment fragment = new PullPackagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is created with the plain constructor, and then
        // mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the container attaches the view itself. The
        // root is kept in a field because the flash code and colorWhiteRunnable change its
        // background.
        view = inflater.inflate(R.layout.fragment_pull_packages, container, false);
        // Inflate the layout for this fragment

        pendingPullRequestsTextView = view.findViewById(R.id.PendingPullRequestsTextView);
        currentCountPullRequestsTextView = view.findViewById(R.id.currentCountPullRequestsTextView);
        grabAPullRequestButton = view.findViewById(R.id.grabAPullRequestButton);
        // Passes 0 as the pull ID, whereas CheckPullStatus passes the PullRequestID the server
        // returned for a scanned receipt.
        grabAPullRequestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GrabPullRequest(0L);
            }
        });

        pullStatsTableLayout = view.findViewById(R.id.PullStatsTableLayout);
        customerNameTextView = view.findViewById(R.id.CustomerNameTextView);
        transactionIDTextView = view.findViewById(R.id.TransactionIDTextView);
        transactionIDLast4TextView = view.findViewById(R.id.TransactionIDLast4TextView);

        countRequestedTextView = view.findViewById(R.id.CountRequestedTextView);
        // Tapping either the requested count or its heading opens the size summary. The summary
        // reads pullRequest, so it is meant for use while a pull is loaded.
        countRequestedTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPackageSummary();
            }
        });

        countRequestedHeadingTextView = view.findViewById(R.id.CountRequestedHeadingTextView);
        countRequestedHeadingTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPackageSummary();
            }
        });

        countFoundTextView = view.findViewById(R.id.CountFoundTextView);
        countLostTextView = view.findViewById(R.id.CountLostTextView);
        countLeftTextView = view.findViewById(R.id.CountLeftTextView);

        // Tapping either the left count or its heading offers to print the list of packages in the
        // current pull.
        countLeftTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrintPackageList();
            }
        });

        countLeftHeadingTextView = view.findViewById(R.id.CountLeftHeadingTextView);
        countLeftHeadingTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrintPackageList();
            }
        });

        pullPositionTextView = view.findViewById(R.id.PullPositionTextView);
        packageShortIDNumberTextView = view.findViewById(R.id.PackageShortIDNumberTextView);
        packageFullIDNumberTextView = view.findViewById(R.id.PackageFullIDNumberTextView);
        packageSizeTextView = view.findViewById(R.id.PackageSizeTextView);

        // Previous and Next move cyclically over the packages that are neither found nor lost.
        // Lost and Manual Found act on the package at CurrentPackageIndex, after a confirmation
        // dialog.
        previousPackageButton = view.findViewById(R.id.PreviousPackageButton);
        previousPackageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayPreviousUnpulledPackage();
            }
        });

        lostPackageButton = view.findViewById(R.id.LostPackageButton);
        lostPackageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkCurrentPackageAsLost();
            }
        });

        manualFoundPackageButton = view.findViewById(R.id.ManualFoundPackageButton);
        manualFoundPackageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkCurrentPackageAsManualFound();
            }
        });

        nextPackageButton = view.findViewById(R.id.NextPackageButton);
        nextPackageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayNextUnpulledPackage();
            }
        });

        deliveryTableLayout = view.findViewById(R.id.DeliveryTableLayout);
        deliveryActionTextView = view.findViewById(R.id.DeliveryActionTextView);
        deliveryTransactionIDLast4TextView = view.findViewById(R.id.DeliveryTransactionIDLast4TextView);
        deliveryCustomerNameTextView = view.findViewById(R.id.DeliveryCustomerNameTextView);
        // These are the four delivery buttons. UpdatePullProgress decides which of them are
        // visible once every package is found or lost.
        deliveryPrintPrepullTagButton = view.findViewById(R.id.DeliveryPrintPrepullTagButton);
        deliveryPrintPrepullTagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrintPrepullTagAndFinish();
            }
        });

        deliveryPrintLostPackageClaimButton = view.findViewById(R.id.DeliveryPrintLostPackageClaimButton);
        deliveryPrintLostPackageClaimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrintLostPackageClaimSheet();
            }
        });

        deliveryManualDeliveryButton = view.findViewById(R.id.DeliveryManualDeliveryButton);
        deliveryManualDeliveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManuallyCompletePull();
            }
        });

        deliveryCustomerNotPresentButton = view.findViewById(R.id.DeliveryCustomerNotPresentButton);
        deliveryCustomerNotPresentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VerifyCustomerNotPresent();
            }
        });

        statusTextView = view.findViewById(R.id.StatusTextView);
        statusTextView.setText("");


        // Get host and port number
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        // At start only the pending section stays visible. The timer's first run has a delay of 0,
        // so the pending count fills at once instead of after 10 s.
        ShowHidePullSection(false);
        ShowHideDeliverySection(false);

        StartPackageQueueTimer();


        return view;
    }

    /**
     * Asks for confirmation, then requests the PACKAGELIST form for the current pull. The reply
     * text goes into the pending-count view and the status shows Printed Form. No phase, gate or
     * section changes, so it can be used at any point of a pull.
     */
    public void PrintPackageList() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm");
        builder.setMessage("Do you want to print a list of all the packages you are looking for?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPref = PullPackagesFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE);
                hostName = sharedPref.getString("HOSTNAME", "server.example");
                portNumber = sharedPref.getString("PORTNUMBER", "80");

                final String url = "http://" + hostName + ":" + portNumber + "/api/PrintForms?PullRequestID=" + String.valueOf(pullRequest.PullRequestID) + "&FormName=PACKAGELIST";
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                currentCountPullRequestsTextView.setText(response.toString());
                                statusTextView.setText("Printed Form");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                currentCountPullRequestsTextView.setText("Error");
                                statusTextView.setText("Comm Error");
                            }
                        });
                MySingleton.getInstance(PullPackagesFragment.this.getActivity().getApplicationContext()).addToRequestQueue(stringRequest);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the finish gate before sending, so the gate opens even if the LOSTPACKAGE print request
     * fails; the reply only updates the status. A later UpdatePullProgress call, such as one from
     * an error handler, works the gate out again and closes it while any package is lost.
     */
    public void PrintLostPackageClaimSheet() {

        PrintLostPackageButtonPressed=true;
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        final String url = "http://" + hostName + ":" + portNumber + "/api/PrintForms?PullRequestID=" + String.valueOf(pullRequest.PullRequestID) + "&FormName=LOSTPACKAGE";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        currentCountPullRequestsTextView.setText(response.toString());
                        statusTextView.setText("Printed Form");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        currentCountPullRequestsTextView.setText("Error");
                        statusTextView.setText("Comm Error");
                    }
                });
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);

    }
    /**
     * Clears the four package views when no unpulled package remains. CurrentPackageIndex is left
     * where the search ended.
     */
    public void DisplayBlankPackage() {
        pullPositionTextView.setText("");
        packageShortIDNumberTextView.setText("");
        packageFullIDNumberTextView.setText("");
        packageSizeTextView.setText("");
    }
    /**
     * With the gate open, it sends the PREPULLSLIP print request and at once asks whether the tag
     * printed, without waiting for the reply. YES moves to PREPULLLOCATIONSCAN and hides all three
     * sections, so the next step is a % location scan. NO leaves the delivery section up so the
     * button can be pressed again.
     */
    public void PrintPrepullTagAndFinish() {

        if(PrintLostPackageButtonPressed) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            hostName = sharedPref.getString("HOSTNAME", "server.example");
            portNumber = sharedPref.getString("PORTNUMBER", "80");

            final String url = "http://" + hostName + ":" + portNumber + "/api/PrintForms?PullRequestID=" + String.valueOf(pullRequest.PullRequestID) + "&FormName=PREPULLSLIP";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            currentCountPullRequestsTextView.setText(response.toString());
                            statusTextView.setText("Printed Form");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            currentCountPullRequestsTextView.setText("Error");
                            statusTextView.setText("Comm Error");
                        }
                    });
            MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Confirm");
            builder.setMessage("Did the prepull tag print properly?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    statusTextView.setText("SCAN LOCATION WHERE YOU PUT PREPULL");
                    CurrentPhase = "PREPULLLOCATIONSCAN";
                    ShowHideDeliverySection(false);
                    ShowHidePendingSection(false);
                    ShowHidePullSection(false);

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            // Gate closed: it buzzes, flashes red for 3 s and asks for the lost package claim.
            // Nothing is sent to the server.
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("You must print lost package claim");
        }

    }
    /**
     * Last step of a prepull, reached from the UpdatePrepullLocation reply. It checks the gate
     * again, then sends PrepullCompleted. On success it returns to the pending section and
     * restarts the queue timer, which also sets CurrentPhase back to WATCHINGCOUNTER.
     */
    public void CompletePrePull() {
        if(PrintLostPackageButtonPressed) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            hostName = sharedPref.getString("HOSTNAME", "server.example");
            portNumber = sharedPref.getString("PORTNUMBER", "80");

            ServerProcessing = true; // We are talking to server.  Block until we are done and back.
            // Request a string response from the provided URL.
            final String url = "http://" + hostName + ":" + portNumber + "/api/PrepullCompleted?PullRequestID=" + Long.toString(pullRequest.PullRequestID);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ServerProcessing = false;
                            statusTextView.setText("Prepull Recorded");
                            ShowHideDeliverySection(false);
                            ShowHidePendingSection(true);
                            StartPackageQueueTimer();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.pullcomplete);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ServerProcessing = false;
                            statusTextView.setText("Comm Error Please Try Again");
                            // Every package is already found or lost at this point, so
                            // UpdatePullProgress shows the delivery section again with the Print
                            // Prepull Tag button and sets FINISHEDPREPULL. The tag and location
                            // steps are then repeated. The completion sound from that call plays
                            // along with the buzzer.
                            UpdatePullProgress();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                        }
                    });
            MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
        }
        else{
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("You must print lost package claim");
        }

    }

    /**
     * Hand-off without a receipt scan. The dialog shows the full TransactionID and customer name
     * to check against, and YES calls CompletePull(true) so the server records a manually verified
     * customer. The finish gate is checked inside CompletePull, not here.
     */
    public void ManuallyCompletePull() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Manual Customer Receive");
        builder.setMessage("Are you absolutely sure you are delivering to the correct customer?\n\nDoes the Tran# at the top of their receipt say:\n\n" + pullRequest.TransactionID + "\n\nor did you verify their ID is it really:\n\n" + pullRequest.CustomerName);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CompletePull(true);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With the gate open, it prints the WAITSLIP form and, without waiting for it, asks for
     * confirmation. YES calls MarkPullAsCustomerNotPresent, which checks the gate again.
     */
    public void VerifyCustomerNotPresent() {

        if(PrintLostPackageButtonPressed){

            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            hostName = sharedPref.getString("HOSTNAME", "server.example");
            portNumber = sharedPref.getString("PORTNUMBER", "80");

            final String url = "http://" + hostName + ":" + portNumber + "/api/PrintForms?PullRequestID=" + String.valueOf(pullRequest.PullRequestID) + "&FormName=WAITSLIP";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            currentCountPullRequestsTextView.setText(response.toString());
                            statusTextView.setText("Printed Form");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            currentCountPullRequestsTextView.setText("Error");
                            statusTextView.setText("Comm Error");
                        }
                    });
            MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Please Confirm");
            // substring(length - 4) takes the last four characters, e.g. 123456789 gives 6789,
            // which is the same number shown on the delivery screen.
            builder.setMessage("Are you absolutely sure the customer is not waiting?\n\nYou called out number " + pullRequest.TransactionID.substring(pullRequest.TransactionID.length() - 4, pullRequest.TransactionID.length()) + " multiple times?\n\nDid you confirm the customer wait slip printed?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MarkPullAsCustomerNotPresent();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("You must print lost package claim");
        }

    }

    /**
     * For a package that cannot be scanned. It confirms with the PackageID at CurrentPackageIndex,
     * then sends that package as both found and manually found. The flags are set before
     * UpdatePulledPackage because it reads them when it builds the URL.
     */
    public void MarkCurrentPackageAsManualFound() {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Manually Found");
        builder.setMessage("Are you absolutely sure you found the right package?\n\nThe Package ID # is:\n\n " + String.valueOf(pullRequest.Packages.get(CurrentPackageIndex).PackageID));

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CurrentPackageFound=true;
                CurrentPackageManuallyFound=true;
                UpdatePulledPackage();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Moves CurrentPackageIndex forward, wrapping past MaxPackageIndex to 0, until it reaches a
     * package that is neither found nor lost, and shows it. If a full lap finds none, it blanks
     * the views. Example: 3 packages at index 1, with only index 1 unpulled: 2 and 0 are skipped,
     * and 1 is shown again.
     */
    public  void DisplayNextUnpulledPackage() {
        boolean Done=false;
        int StartingIndex=CurrentPackageIndex;
        while(!Done) {
            CurrentPackageIndex++;
            if (CurrentPackageIndex > MaxPackageIndex)
                CurrentPackageIndex=0;
            Package p = pullRequest.Packages.get(CurrentPackageIndex);

            if (p.Found ||p.Lost) {
                // Already pulled so skip
            }
            else{
                // Not pulled so display
                Done=true;
                DisplayPackage(p);
            }

            // This check runs after the package at StartingIndex has been examined again, so a
            // lone unpulled package at the start is still found. With one package, index 0 wraps
            // straight back to 0 and is checked in the first pass.
            if(!Done && CurrentPackageIndex==StartingIndex) {
                // Went through all packages but did not find anything
                DisplayBlankPackage();
                Done=true;

            }



        }
    }
    /**
     * Mirror of DisplayNextUnpulledPackage that walks downward and wraps from 0 to
     * MaxPackageIndex. Example: 3 packages at index 0, with only index 1 unpulled: index 2 is
     * skipped, then 1 is shown.
     */
    public  void DisplayPreviousUnpulledPackage() {
        boolean Done=false;
        int StartingIndex=CurrentPackageIndex;
        while(!Done) {
            CurrentPackageIndex--;
            if (CurrentPackageIndex < 0)
                CurrentPackageIndex=MaxPackageIndex;
            Package p = pullRequest.Packages.get(CurrentPackageIndex);

            if (p.Found ||p.Lost) {
                // Already pulled so skip
            }
            else{
                // Not pulled so display
                Done=true;
                DisplayPackage(p);
            }

            if(!Done && CurrentPackageIndex==StartingIndex) {
                // Went through all packages but did not find anything
                DisplayBlankPackage();
                Done=true;

            }



        }
    }

    /**
     * Confirms, then reports the package at CurrentPackageIndex with Found and ManuallyFound both
     * false. The server reply marks it Lost, and the next UpdatePullProgress then closes the
     * finish gate until a claim sheet is requested.
     */
    public void MarkCurrentPackageAsLost() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Lost Package");
        builder.setMessage("Are you absolutely sure you can not find this package?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CurrentPackageFound=false;
                CurrentPackageManuallyFound=false;
                UpdatePulledPackage();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows a package without moving CurrentPackageIndex, so callers set the index first. The same
     * ID fills both the short and the full ID views.
     */
    public  void DisplayPackage(Package p) {
        pullPositionTextView.setText(p.Position);
        String PackageID = String.valueOf(p.PackageID);
        packageShortIDNumberTextView.setText(PackageID);
        packageFullIDNumberTextView.setText(PackageID);
        packageSizeTextView.setText(p.PackageSize); // Display the package size
    }

    /**
     * GONE rather than INVISIBLE, so a hidden section takes no layout space. The same holds for
     * the pending and pull sections below.
     */
    public  void ShowHideDeliverySection(boolean Show) {
        if(Show)
            deliveryTableLayout.setVisibility(View.VISIBLE);
        else
            deliveryTableLayout.setVisibility(View.GONE);
    }
    public  void ShowHidePendingSection(boolean Show) {
        if(Show) {
            pendingPullRequestsTextView.setVisibility(View.VISIBLE);
            currentCountPullRequestsTextView.setVisibility(View.VISIBLE);
            grabAPullRequestButton.setVisibility(View.VISIBLE);
        }
        else {
            pendingPullRequestsTextView.setVisibility(View.GONE);
            currentCountPullRequestsTextView.setVisibility(View.GONE);
            grabAPullRequestButton.setVisibility(View.GONE);
        }
    }

    public  void ShowHidePullSection(boolean Show) {
        if(Show) {
            pullStatsTableLayout.setVisibility(View.VISIBLE);
        }
        else {
            pullStatsTableLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets CurrentPhase to WATCHINGCOUNTER and schedules CheckPullRequestQueue at once and then
     * every 10000 ms. The task runs on the Timer's own background thread, and the Volley request
     * it queues delivers its reply on the main thread, where the views are changed.
     */
    public  void StartPackageQueueTimer() {
        CurrentPhase = "WATCHINGCOUNTER";
        PackageQueueCheckTimer= new Timer();
        PackageQueueCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckPullRequestQueue();
            }
        }, 0, 10000);
    }

    /**
     * Cancels only the Timer now in the field. A request already queued by the last run can still
     * reply and update the pending count.
     */
    public  void StopPackageQueueTimer() {
        PackageQueueCheckTimer.cancel();
    }
    /**
     * Reports one package's result to PulledPackage and marks it locally only when the server
     * answers. It returns true as soon as the request is queued, whatever the outcome.
     */
    public boolean UpdatePulledPackage() {

        // Get host and port
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        // Set before the request so that scans wait for it; both handlers clear it.
        ServerProcessing=true;
        // Request a string response from the provided URL.
        final Package p = pullRequest.Packages.get(CurrentPackageIndex);
        // A scan or dialog could change CurrentPackageFound before the reply comes, so the value
        // that is sent is captured here for the handler.
        final boolean PackageFound = CurrentPackageFound;
        // The current Found and ManuallyFound values are sent with the pull and package IDs. They
        // must be set before this call; the reply handler records the same package and Found value.
        final String url = "http://" + hostName + ":" + portNumber + "/api/PulledPackage?PullRequestID=" + Long.toString(pullRequest.PullRequestID) + "&PackageID=" + Long.toString(p.PackageID) + "&Found=" + Boolean.toString(CurrentPackageFound)+ "&ManuallyFound=" + Boolean.toString(CurrentPackageManuallyFound);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The package sent is recorded, even when Previous or Next has moved
                        // CurrentPackageIndex while the server was answering.

                        if (PackageFound) {
                            p.Found=true;
                            p.Lost=false;
                        } else {
                            p.Lost=true;
                            p.Found=false;
                        }
                        ServerProcessing=false;
                        statusTextView.setText("Package " + String.valueOf(p.PackageID) + " Recorded");
                        // UpdatePullProgress runs before the move. When this was the last package,
                        // it switches to the delivery section, and DisplayNextUnpulledPackage then
                        // finds nothing and blanks the now hidden package views.
                        UpdatePullProgress();
                        DisplayNextUnpulledPackage(); // Move to the next unpulled package

                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.beep);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        view.setBackgroundColor(Color.GREEN);
                        handler.postDelayed(colorWhiteRunnable, 3000);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the package's flags are left alone, so it stays unpulled and
                        // can be scanned or marked again.
                        ServerProcessing=false;
                        statusTextView.setText("Comm Error Please Try Again");
                        UpdatePullProgress();
                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        view.setBackgroundColor(Color.RED);
                        handler.postDelayed(colorWhiteRunnable, 3000);
                    }
                });
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);

        return true;
    }
    /**
     * Called from the timer thread. It only queues the request, so parsing and view updates happen
     * in the Volley listener. It always returns true.
     */
    public boolean CheckPullRequestQueue() {

        // Get host and port
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        // Request a string response from the provided URL.
        final String url = "http://" + hostName + ":" + portNumber + "/api/checkpullqueue";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();

                            // Parsing into a JSONObject first makes malformed text raise
                            // JSONException and take the buzzer path. Gson then maps the same text
                            // onto PullQueueCheckResult.
                            final JSONObject jsonObject = new JSONObject(response);

                            // Convert JSON object into our structure to keep the data
                            pullQueueCheckResult = gson.fromJson(jsonObject.toString(), PullQueueCheckResult.class);


                            currentCountPullRequestsTextView.setText(String.valueOf(pullQueueCheckResult.Count));
                            // Example: with a baseline of 500 after the first reply, a reply of
                            // 502 plays notify, and 502 becomes the new baseline, so a repeat of
                            // 502 stays silent.
                            if ((pullQueueCheckResult.MaxTransactionID > LastTransactionIDNotifiedAbout) && (!InitialCheck)){
                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.notify);
                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                mediaPlayer.start();
                            }
                            InitialCheck=false;
                            LastTransactionIDNotifiedAbout=pullQueueCheckResult.MaxTransactionID;
                            statusTextView.setText("");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that will not parse shows the grab button again and buzzes.
                            // Polling continues, so this repeats every 10 s for as long as the
                            // reply stays unparseable.
                            grabAPullRequestButton.setVisibility(View.VISIBLE); // So they can try again
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            statusTextView.setText("Comm Error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only writes Error into the count and plays no sound,
                        // unlike the parse failure above.
                        currentCountPullRequestsTextView.setText("Error");
                        statusTextView.setText("Comm Error");
                    }
                });
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);

        return true;
    }
    /**
     * Runs for a PU receipt scanned while watching the counter. The digits after PU are sent with
     * the user name, and the reply's Message is shown in a dialog. When PullRequestID is above
     * zero, the dialog offers YES to claim that pull through GrabPullRequest; otherwise it has
     * only OK.
     */
    public void CheckPullStatus(String TransactionID) {

        // Get host and port
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        // Request a string response from the provided URL.
        final String url = "http://" + hostName + ":" + portNumber + "/api/CheckStatusOfPull?username=" + Uri.encode(MainActivity.userName) + "&TransactionID=" + Uri.encode(TransactionID);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();

                            final JSONObject jsonObject = new JSONObject(response);

                            // Convert JSON object into our structure to keep the data
                            StatusResponse statusResponse = gson.fromJson(jsonObject.toString(), StatusResponse.class);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Response");
                            String Question="";
                            if(statusResponse.PullRequestID > 0) {
                                // Copied into a final local so the YES listener can use it after
                                // this handler returns.
                                final long RequestIDToPull=statusResponse.PullRequestID;
                                Question="\n\nDo you want to pull it now?";
                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GrabPullRequest(RequestIDToPull);
                                        dialog.dismiss();
                                    }
                                });

                                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            else {
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            // Question is empty unless the YES/NO offer was added, so the message
                            // is either Message alone or Message followed by the offer to pull.
                            builder.setMessage(statusResponse.Message + Question);
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            grabAPullRequestButton.setVisibility(View.VISIBLE); // So they can try again
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            statusTextView.setText("Comm Error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        statusTextView.setText("Comm Error");
                    }
                });
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }
    /**
     * Claims a pull for the current user and, if it has packages, switches to the pull screen. The
     * grab button is made INVISIBLE until a reply comes, and every failure path shows it again.
     * The finish gate is cleared first, so a new pull starts closed until UpdatePullProgress works
     * it out.
     */
    public boolean GrabPullRequest(Long PotentialPullRequestID) {
        PrintLostPackageButtonPressed=false;
        grabAPullRequestButton.setVisibility(View.INVISIBLE); // So they cant click it twice
        // Get host and port
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        // Request a string response from the provided URL.
        final String url = "http://" + hostName + ":" + portNumber + "/api/grabnextpull?username=" + Uri.encode(MainActivity.userName) + "&PullRequestID=" + PotentialPullRequestID;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();

                            final JSONObject jsonObject = new JSONObject(response);

                            // Convert JSON object into our structure to keep the data
                            pullRequest = gson.fromJson(jsonObject.toString(), PullRequest.class);

                            // Polling stops once any pull parses, including one with no packages;
                            // that branch restarts it.
                            StopPackageQueueTimer(); // Stop package queue timer until they are done

                            if(pullRequest.Packages.size() > 0) {
                                if(pullRequest.IsPrepull) {
                                    customerNameTextView.setText("PrePull");
                                    transactionIDLast4TextView.setText("");
                                    transactionIDTextView.setText("");
                                }
                                else {
                                    customerNameTextView.setText(pullRequest.CustomerName);
                                    // Example: TransactionID 123456789 shows 12345 in the main
                                    // view and 6789 as the last four. With exactly four
                                    // characters, the main view is blank and all four appear in
                                    // the last-four view.
                                    if(pullRequest.TransactionID.length()> 4)
                                        transactionIDTextView.setText(pullRequest.TransactionID.substring(0, pullRequest.TransactionID.length() - 4));
                                    else
                                        transactionIDTextView.setText("");
                                    transactionIDLast4TextView.setText(pullRequest.TransactionID.substring(pullRequest.TransactionID.length() - 4, pullRequest.TransactionID.length()));
                                }
                                MaxPackageIndex = pullRequest.Packages.size() - 1;
                                CurrentPackageIndex = 0;
                                if(pullRequest.Packages.size() > 0)
                                {
                                    CurrentPhase = "PULLINGPACKAGES";
                                    // A resumed pull may have package 0 already found or lost. The
                                    // search then starts from index 0 and shows the next unpulled
                                    // package instead.
                                    if(pullRequest.Packages.get(CurrentPackageIndex).Found || pullRequest.Packages.get(CurrentPackageIndex).Lost) {
                                        // AlreadyFound
                                        DisplayNextUnpulledPackage();
                                    }
                                    else
                                        DisplayPackage(pullRequest.Packages.get(CurrentPackageIndex)); // Display 1st package
                                }

                                ShowHidePendingSection(false);
                                ShowHidePullSection(true);
                                // Counts are filled before any dialog. If every package is already
                                // found or lost, this call goes straight to the delivery section.
                                UpdatePullProgress();
                                // An unfinished pull shows a warning instead of the size summary.
                                if(pullRequest.InComplete) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Incomplete Pull");
                                    if(pullRequest.IsPrepull)
                                        builder.setMessage("You never finished this prepull so please complete it now.");
                                    else
                                        builder.setMessage("You never finished the pull for transaction # " + pullRequest.TransactionID + " so please complete it now.");


                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();

                                }
                                else
                                    ShowPackageSummary();
                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.beep);
                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                mediaPlayer.start();
                            }
                            else {
                                // A pull with no packages is treated as nothing to do: the button
                                // comes back, the buzzer sounds and polling restarts.
                                statusTextView.setText("No Packages to Pull");
                                grabAPullRequestButton.setVisibility(View.VISIBLE); // So they can try again
                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                mediaPlayer.start();
                                StartPackageQueueTimer(); // If you get nothing back then try again
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            grabAPullRequestButton.setVisibility(View.VISIBLE); // So they can try again
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            statusTextView.setText("Comm Error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        grabAPullRequestButton.setVisibility(View.VISIBLE); // So they can try again
                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        statusTextView.setText("Comm Error");
                    }
                });
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);

        return true;
    }
    /**
     * Counts the Found and Lost packages, refreshes the counters and works out the finish gate
     * again. When every package is found or lost, it plays the completion sound and swaps to the
     * delivery section, set up either for a customer hand-off or for a prepull tag. It runs after
     * scans, replies and several error handlers, so once a pull is complete each call repeats the
     * sound and the section switch. With no pullRequest all counters read 0.
     */
    public void UpdatePullProgress() {
        if(pullRequest != null) {
            int n;

            int PackageCount=pullRequest.Packages.size();
            int CountFound=0;
            int CountLost=0;
            // The gate starts true and the loop turns it false at the first lost package, so its
            // value depends only on whether any package is lost.
            PrintLostPackageButtonPressed=true;
            for (n=0; n < PackageCount; n++) {
                if(pullRequest.Packages.get(n).Found)
                    CountFound++;
                if(pullRequest.Packages.get(n).Lost){
                    CountLost++;
                    PrintLostPackageButtonPressed=false;
                }
            }
            // Example: 5 packages with 3 found and 1 lost give 1 left, and the pull is not yet
            // complete.
            int CountLeft=PackageCount-CountFound-CountLost;

            if((CountFound+CountLost)==PackageCount) {
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.pullcomplete);
                mediaPlayer.setOnCompletionListener(releasePlayer);
                mediaPlayer.start();
                if(!pullRequest.IsPrepull) {
                    // The count is the list size, so it includes lost packages.
                    deliveryActionTextView.setText("Deliver " + String.valueOf(pullRequest.Packages.size()) + " pkgs to #");
                    deliveryTransactionIDLast4TextView.setText(pullRequest.TransactionID.substring(pullRequest.TransactionID.length() - 4, pullRequest.TransactionID.length()));
                    deliveryCustomerNameTextView.setText(pullRequest.CustomerName);
                    // The claim button shows only while the gate is closed, which here means at
                    // least one package is lost.
                    if(!PrintLostPackageButtonPressed)
                        deliveryPrintLostPackageClaimButton.setVisibility(View.VISIBLE);
                    else
                        deliveryPrintLostPackageClaimButton.setVisibility(View.GONE);
                    deliveryManualDeliveryButton.setVisibility(View.VISIBLE);
                    deliveryCustomerNotPresentButton.setVisibility(View.VISIBLE);

                    deliveryPrintPrepullTagButton.setVisibility(View.GONE);

                    // DELIVERINGPACKAGES makes a PU receipt scan complete the pull.
                    CurrentPhase = "DELIVERINGPACKAGES";
                }
                else {
                    deliveryActionTextView.setText("Print Prepull Tag");
                    deliveryTransactionIDLast4TextView.setText("");
                    deliveryCustomerNameTextView.setText("");
                    if(!PrintLostPackageButtonPressed)
                        deliveryPrintLostPackageClaimButton.setVisibility(View.VISIBLE);
                    else
                        deliveryPrintLostPackageClaimButton.setVisibility(View.GONE);
                    deliveryManualDeliveryButton.setVisibility(View.GONE);
                    deliveryCustomerNotPresentButton.setVisibility(View.GONE);
                    deliveryPrintPrepullTagButton.setVisibility(View.VISIBLE);
                    // FINISHEDPREPULL accepts no barcode, which leaves the Print Prepull Tag
                    // button as the only way on.
                    CurrentPhase = "FINISHEDPREPULL";

                }
                ShowHidePullSection(false);
                ShowHidePendingSection(false);
                ShowHideDeliverySection(true);
            }

            // The requested count comes from the server's field; the other three come from the
            // local count.
            countRequestedTextView.setText(Long.toString(pullRequest.PackagesRequested));
            countFoundTextView.setText(Integer.toString(CountFound));
            countLostTextView.setText(Integer.toString(CountLost));
            countLeftTextView.setText(Integer.toString(CountLeft));
        }
        else {
            countRequestedTextView.setText("0");
            countFoundTextView.setText("0");
            countLostTextView.setText("0");
            countLeftTextView.setText("0");
        }
    }

    /**
     * Forwards a Uri to the hosting activity while attached, and does nothing once onDetach has
     * cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Any other context throws, so the fragment
        // fails to attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops polling before detaching, so the timer thread no longer reaches getActivity() once
        // the fragment has no activity.
        StopPackageQueueTimer();
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Handles a scanned barcode by its prefix and CurrentPhase: ID- is a package while pulling, PU
     * is a customer receipt while delivering or watching the counter, and % is a prepull location
     * while waiting for one. A known prefix in the wrong phase buzzes with Invalid Barcode at this
     * time. Barcodes of two characters or fewer, and other prefixes, are ignored without a sound.
     * The three prefix checks are separate ifs, but the prefixes cannot overlap.
     */
    public void myOnBarcodeRead(String barcode) {


        // While a reply is awaited, every scan is rejected, so a second package cannot be sent
        // before the first is recorded.
        if (ServerProcessing){
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("Still Processing Last Pkg");

        }
        else {
            if (barcode.length() > 2) {
                if (barcode.substring(0, 3).equals("ID-")) {
                    // Package ID received
                    if (CurrentPhase == "PULLINGPACKAGES") {
                        String ScannedNumber = barcode.substring(3, barcode.length());
                        // tryParseLong accepts an optional sign, so ID-12 and ID-+12 both match
                        // package 12. Letters, blanks or an empty number give Invalid Barcode.
                        if (tryParseLong(ScannedNumber)) {
                            // Valid package number
                            Long ScannedPackageID = Long.parseLong(ScannedNumber);

                            // Make sure the package scanned is on the current pull request
                            boolean found = false;

                            int n;
                            int size = pullRequest.Packages.size();
                            // The search stops at the first package with the scanned ID. A package
                            // that is not yet found is sent as found even if it was marked lost,
                            // so a lost package that turns up can still be scanned in. Only one
                            // that is already found buzzes.
                            for (n = 0; (n < size) && !found; n++) {
                                Package p = pullRequest.Packages.get(n);

                                if (p.PackageID == ScannedPackageID) {
                                    found = true;
                                    if (!p.Found) {
                                        // The index moves to the scanned package, not the one on
                                        // screen, so the report is for what was actually scanned.
                                        CurrentPackageIndex = n;
                                        CurrentPackageFound = true;
                                        CurrentPackageManuallyFound = false;
                                        UpdatePulledPackage();
                                    } else {
                                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                                        mediaPlayer.setOnCompletionListener(releasePlayer);
                                        mediaPlayer.start();
                                        view.setBackgroundColor(Color.RED);
                                        handler.postDelayed(colorWhiteRunnable, 3000);
                                        statusTextView.setText("You already found this package");

                                    }

                                }

                            }

                            if (!found) {
                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                mediaPlayer.start();
                                view.setBackgroundColor(Color.RED);
                                handler.postDelayed(colorWhiteRunnable, 3000);
                                statusTextView.setText("Not the correct package");
                            }

                        } else {
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                            statusTextView.setText("Invalid Barcode");
                        }
                        // Runs just after the request is queued and before its reply, so the
                        // counts here do not yet include this scan; the reply's own
                        // UpdatePullProgress adds it.
                        UpdatePullProgress(); // Handle whether all packages have been found here.  This will change section layouts if all packages found
                    } else {
                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        view.setBackgroundColor(Color.RED);
                        handler.postDelayed(colorWhiteRunnable, 3000);
                        statusTextView.setText("Invalid Barcode at this time");
                    }

                }
                // A receipt is PU followed by the transaction number, which is left-padded with
                // zeros to four characters and then compared with the whole TransactionID.
                // Example: PU12 becomes 0012, while PU123456 is compared as 123456.
                if (barcode.substring(0, 2).equals("PU")) { // Customer receipt barcode
                    if (CurrentPhase == "DELIVERINGPACKAGES") {
                        String ScannedNumber = barcode.substring(2, barcode.length());
                        if (pullRequest.TransactionID.equals(LeftPadString(ScannedNumber, 4, "0"))) {
                            CompletePull(false);
                        } else {
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                            statusTextView.setText("Incorrect Customer Receipt");
                        }
                    } else {
                        // While watching the counter, a receipt scan only asks the server about
                        // that transaction. The number is sent without padding.
                        if (CurrentPhase == "WATCHINGCOUNTER") {
                                String ScannedNumber = barcode.substring(2, barcode.length());
                                CheckPullStatus(ScannedNumber);
                        } else {
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                            statusTextView.setText("Invalid Barcode at this time");
                        }
                    }
                }
                if (barcode.substring(0, 1).equals("%")) { // Prepull location barcode
                    if (CurrentPhase == "PREPULLLOCATIONSCAN") {
                        // The text after % is the position, with surrounding blanks trimmed. The
                        // server checks it through ValidPosition before it is stored.
                        final String PotentialLocation = barcode.substring(1, barcode.length()).trim();

                        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        hostName = sharedPref.getString("HOSTNAME", "server.example");
                        portNumber = sharedPref.getString("PORTNUMBER", "80");

                        final String url = "http://" + hostName + ":" + portNumber + "/api/ValidPosition?Position=" + Uri.encode(PotentialLocation);

                        ServerProcessing = true; // Block other scans until the server answers
                        // Request a string response from the provided URL.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        statusTextView.setText("Server Response:" + response);
                                        // The reply is upper-cased before the switch, so true,
                                        // True and TRUE all match. Only the texts TRUE and FALSE
                                        // are handled here.
                                        switch (response.toString().toUpperCase()) {
                                            case "TRUE":
                                                ServerProcessing = false;

                                                // ServerProcessing is cleared and then set again at
                                                // once by UpdatePrepullLocation, so scans stay
                                                // blocked across both requests.
                                                UpdatePrepullLocation(PotentialLocation);
                                                break;
                                            case "FALSE":
                                                ServerProcessing = false;
                                                statusTextView.setText("Error Bad Location.  Please try scanning prepull location again");
                                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                                mediaPlayer.start();

                                                view.setBackgroundColor(Color.RED);
                                                handler.postDelayed(colorWhiteRunnable, 3000);

                                                break;

                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ServerProcessing = false;
                                statusTextView.setText("A Communication\nError Occured!");
                                mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                                mediaPlayer.setOnCompletionListener(releasePlayer);
                                mediaPlayer.start();

                                view.setBackgroundColor(Color.RED);
                                handler.postDelayed(colorWhiteRunnable, 3000);
                            }
                        });
                        // Add the request to the RequestQueue.
                        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
                    } else {
                        mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                        mediaPlayer.setOnCompletionListener(releasePlayer);
                        mediaPlayer.start();
                        view.setBackgroundColor(Color.RED);
                        handler.postDelayed(colorWhiteRunnable, 3000);
                        statusTextView.setText("Invalid Barcode at this time");
                    }
                }

            }
        }
    }
    private void ShowPackageSummary() {
        List<summary> summaryList= new ArrayList<summary>();
        int n;
        int size=pullRequest.Packages.size();
        for(n=0; n < size;n++) {
            Package p=pullRequest.Packages.get(n);
            boolean foundsummary=false;
            int m;
            int summarysize=summaryList.size();
            for (m=0; (m < summarysize) && !foundsummary; m++) {
                if(p.PackageSize.equals(summaryList.get(m).PackageSize)) {
                    // Found Package Summary
                    summary s=summaryList.get(m);
                    s.Count=s.Count+1;

                    foundsummary=true;
                }
            }
            if(!foundsummary) {
                // Package Size Not Yet in List
                final summary s= new summary();
                s.Count=1L;
                s.PackageSize=p.PackageSize;

                summaryList.add(s);
            }
        }

        String ListOfPackages="";
        final int summarysize=summaryList.size();
        for (n=0; (n < summarysize); n++) {
            ListOfPackages=ListOfPackages +
            summaryList.get(n).Count +
                    " - " +
                    summaryList.get(n).PackageSize +
                    "\n"

            ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Package Summary");
        builder.setMessage(ListOfPackages);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Reports whether Long.parseLong accepts the text: decimal digits with an optional leading
     * sign, within the long range. Empty text or a value beyond the range returns false.
     */
    public boolean tryParseLong(String value)
    {
        try
        {
            Long.parseLong(value);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    /**
     * Records the checked location for the current pull, along with the user name. On success it
     * hands on to CompletePrePull, which sends the completion. On error, UpdatePullProgress
     * returns to the Print Prepull Tag step, because every package is already found or lost.
     */
    private void UpdatePrepullLocation(String PrepullLocation) {


        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        hostName = sharedPref.getString("HOSTNAME", "server.example");
        portNumber = sharedPref.getString("PORTNUMBER", "80");

        ServerProcessing = true; // Block other scans until the server answers

        final String url = "http://" + hostName + ":" + portNumber + "/api/PrepullLocationUpdate?PullRequestID=" + Long.toString(pullRequest.PullRequestID) + "&UserName=" + Uri.encode(MainActivity.userName) + "&Position=" + Uri.encode(PrepullLocation);


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ServerProcessing = false;
                        CompletePrePull();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ServerProcessing = false;
                statusTextView.setText("Comm Error Please Try Again");
                UpdatePullProgress();
                ServerProcessing = false;
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                mediaPlayer.setOnCompletionListener(releasePlayer);
                mediaPlayer.start();
                view.setBackgroundColor(Color.RED);
                handler.postDelayed(colorWhiteRunnable, 3000);
            }
        });
        // Add the request to the RequestQueue.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Finishes a customer pull, either after a matching receipt scan (false) or after the manual
     * dialog (true). On success it returns to the pending section and restarts polling.
     * pullRequest is not cleared; the next grab replaces it. On error, UpdatePullProgress shows
     * the delivery screen again in DELIVERINGPACKAGES, so the receipt can be scanned again.
     */
    private void CompletePull(boolean ManuallyVerifiedCustomer){

        if(PrintLostPackageButtonPressed) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            hostName = sharedPref.getString("HOSTNAME", "server.example");
            portNumber = sharedPref.getString("PORTNUMBER", "80");

            ServerProcessing = true; // We are talking to server.  Block until we are done and back.
            // Request a string response from the provided URL.
            final String url = "http://" + hostName + ":" + portNumber + "/api/PullCompleted?PullRequestID=" + Long.toString(pullRequest.PullRequestID) + "&UserName=" + Uri.encode(MainActivity.userName) + "&ManuallyVerifiedCustomer=" + Boolean.toString(ManuallyVerifiedCustomer);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ServerProcessing = false;
                            statusTextView.setText(pullRequest.TransactionID + " Recorded");
                            ShowHideDeliverySection(false);
                            ShowHidePendingSection(true);
                            StartPackageQueueTimer();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.pullcomplete);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ServerProcessing = false;
                            statusTextView.setText("Comm Error Please Try Again");
                            UpdatePullProgress();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                        }
                    });
            MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
        }
        else {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("You must print lost package claim");
        }
    }
    /**
     * Reports the pull through CustomerNotPresent. Its gate check, success path and error path
     * follow those of CompletePull.
     */
    private void MarkPullAsCustomerNotPresent(){

        if(PrintLostPackageButtonPressed) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            hostName = sharedPref.getString("HOSTNAME", "server.example");
            portNumber = sharedPref.getString("PORTNUMBER", "80");

            ServerProcessing = true; // We are talking to server.  Block until we are done and back.
            // Request a string response from the provided URL.
            final String url = "http://" + hostName + ":" + portNumber + "/api/CustomerNotPresent?PullRequestID=" + Long.toString(pullRequest.PullRequestID);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ServerProcessing = false;
                            statusTextView.setText(pullRequest.TransactionID + " Marked as Customer Not Present");
                            ShowHideDeliverySection(false);
                            ShowHidePendingSection(true);
                            StartPackageQueueTimer();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.pullcomplete);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ServerProcessing = false;
                            statusTextView.setText("Comm Error Please Try Again");
                            UpdatePullProgress();
                            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
                            mediaPlayer.setOnCompletionListener(releasePlayer);
                            mediaPlayer.start();
                            view.setBackgroundColor(Color.RED);
                            handler.postDelayed(colorWhiteRunnable, 3000);
                        }
                    });
            MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
        }
        else {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.buzzer);
            mediaPlayer.setOnCompletionListener(releasePlayer);
            mediaPlayer.start();
            view.setBackgroundColor(Color.RED);
            handler.postDelayed(colorWhiteRunnable, 3000);
            statusTextView.setText("You must print lost package claim");
        }
    }
    /**
     * Prepends PadCharacter until the result reaches NumberOfCharacters, and returns input of that
     * length or longer unchanged. The count uses the original length, so a multi-character pad is
     * repeated that many times: ("7", 3, "ab") gives abab7.
     */
    public String LeftPadString(String OriginalString, int NumberOfCharacters, String PadCharacter) {
        String Result="";
        if(OriginalString.length() < NumberOfCharacters) {
            for (int n = 0; n < (NumberOfCharacters - OriginalString.length()); n++) {
                Result = Result + PadCharacter;
            }
            Result = Result + OriginalString;
        }
        else {
            Result=OriginalString;
        }

        return Result;
    }
    /**
     * One line of the size summary: how many packages share one PackageSize.
     */
    private class summary {
        public Long Count;
        public String PackageSize;
    }
}
