/*
 * Runs the app's main screen on a TV box: it shows a splash screen, checks in with the server,
 * gets a DRM key, then shows the home content with a side drawer for navigation. Startup is a
 * chain of callbacks: init calls checarAPI, then checarAtualizacao if the updater package is
 * installed, then pegarChaveDRM, and finally inicializar. Failed requests raise tentativas and
 * call init again until checarAPI gives up with an error screen. A network receiver starts init
 * when the box is online, and an update receiver offers a new version in a dialog. Key presses
 * from the remote are routed by onKeyDown to the drawer and the visible fragment.
 */
package br.com.veldavia.tv_mbox;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.MessageListener;
import br.com.veldavia.tv_mbox.Interfaces.UpdateListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.fragments.DiscoverFragment;
import br.com.veldavia.tv_mbox.fragments.ErrorFragment;
import br.com.veldavia.tv_mbox.fragments.HomeFragment;
import br.com.veldavia.tv_mbox.fragments.MessageFragment;
import br.com.veldavia.tv_mbox.fragments.SplashFragment;
import br.com.veldavia.tv_mbox.model.Mensagem;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.service.DB;
import br.com.veldavia.tv_mbox.service.NetworkChangedReceiver;
import br.com.veldavia.tv_mbox.service.UpdateReceiver;
import br.com.veldavia.tv_mbox.utils.CrossfadeWrapper;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.crossfader.util.UIUtils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.OnPostBindViewListener;

public class MainActivity extends FragmentActivity {

    public static final String SERVICE_TAG = "SERVICE_UPDATE";
    /**
     * Retry limit checked in checarAPI. The check is a strict greater-than, so six failed requests
     * are allowed before the error screen appears.
     */
    private static final int MAX_TENTATIVAS = 5;

    private static final String TAG = "MainActivity";
    SharedPreferences sharedPref;

    private Crossfader crossFader;
    private MiniDrawer miniDrawer;
    private Drawer drawer;

    /**
     * Index of the drawer row that toogleDrawer focuses when the drawer opens. No code in this
     * class reassigns it, so the first row always gets focus.
     */
    private int selected_menu_position = 0;

    PrimaryDrawerItem home, filmes, messages, conta;

    /**
     * Count of failed startup requests. Each failure path adds one before calling init again. Only
     * a new activity instance, for example after recreate, starts it again at zero.
     */
    int tentativas = 0;

    /**
     * Keeps listenerDeAtualizacao from stacking update dialogs. It is set once a dialog is shown
     * and cleared only by the dialog's negative button.
     */
    private boolean dialogShowing = false;
    UpdateReceiver updateReceiver;
    NetworkChangedReceiver networkChanged;
    DB db = null;

    ErrorFragment errorFragment;
    SplashFragment splashFragment;
    HomeFragment homeFragment = null;
    DiscoverFragment discoverFragment = null;
    MessageFragment messageFragment = null;

    TextView log;
    ProgressBar progress;

    /**
     * These getters create each fragment on first use and then return the same cached instance.
     * Calls to isVisible and setFragment therefore always refer to the one object that was
     * actually added.
     */
    public ErrorFragment getErrorFragment() {
        if (errorFragment == null) {
            errorFragment = new ErrorFragment();
        }
        return errorFragment;
    }

    public HomeFragment getHomeFragment() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        return homeFragment;
    }

    public DiscoverFragment getDiscoverFragment() {
        if (discoverFragment == null) {
            discoverFragment = DiscoverFragment.newInstance();
        }
        return discoverFragment;
    }

    public MessageFragment getMessageFragment() {
        if (messageFragment == null) {
            messageFragment = new MessageFragment();
        }
        return messageFragment;
    }

    public SplashFragment getSplashFragment() {
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
        }
        return splashFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The preferences come from the application object, which owns them. deslogar writes the
        // login flag into this same instance.
        sharedPref = ((IApplication) getApplication()).getPref();
        log = findViewById(R.id.log);
        progress = findViewById(R.id.progress);

        // The time zone is only set on boxes that have the updater package installed. Setting it
        // with AlarmManager requires the SET_TIME_ZONE permission.
        if (hasUpdateApp()) {
            configurarHorario();
        }

        // onCreate does not call init itself. Startup is left to networkChangedCallback, and this
        // method is the only place the network receiver is registered.
        // configurarListenerDeAtualizacao only builds the update receiver; registerUpdateReceiver
        // is what registers it.
        registrarReceiverDeMudancaDeRede();
        configurarListenerDeAtualizacao();

        // The splash screen stays in main_container until an error screen or the home fragment
        // replaces it, and the log text shows that the app is waiting for the network.
        mostrarSplashScreen();

        log.setText("Aguardando conexão...");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This only asks the runtime to run a garbage collection. The call is a hint, and nothing
        // here depends on it.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        // The message listener is attached to the application on every resume, so pushed messages
        // reach this activity once it is back in front.
        super.onResume();
        ((IApplication) getApplication()).setMessageListener(listenerDeMensagens);
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Each call is wrapped separately so that a failure on the first does not skip
        // the second. This covers updateReceiver before registerUpdateReceiver has run and
        // networkChanged after inicializar has removed it.
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "updateReceiver não registrado");
        }

        try {
            unregisterReceiver(networkChanged);
        } catch (Exception e) {
            Log.e(TAG, "networkChanged não registrado");
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void configurarHorario() {
        /*Definir o horario como sendo o de brasília para conter no app */
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Sets the device-wide time zone by its IANA id, so it affects the whole box and not just
        // this app.
        alarm.setTimeZone("America/Belem");
    }

    private void registrarReceiverDeMudancaDeRede() {
        networkChanged = new NetworkChangedReceiver();
        networkChanged.setCallback(networkChangedCallback);

        // The receiver listens for connectivity broadcasts and reports each change through
        // networkChangedCallback.
        registerReceiver(networkChanged, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void configurarListenerDeAtualizacao() {
        updateReceiver = new UpdateReceiver();
        // Only the listener is attached here. The receiver gets no broadcasts until
        // registerUpdateReceiver registers it for "UPDATE_FOUND".
        updateReceiver.setUpdateListener(listenerDeAtualizacao);
    }

    /**
     * Entry point for both the first start and every retry. It puts the splash back and shows the
     * progress bar before calling checarAPI again, so each retry looks like a fresh load.
     */
    public void init() {
        mostrarSplashScreen();
        log.setText("Carregando");
        progress.setVisibility(View.VISIBLE);

        Log.d(TAG, "Tried " + tentativas + " times");

        checarAPI(new GenericCallback() {
            @Override
            public void call() {
                // The version check only runs if the updater can be launched, because
                // checarAtualizacao hands the new version's url to that package. Without the
                // updater, startup goes straight to the DRM key.
                if (hasUpdateApp()) {
                    Log.d(TAG, "Checando atualização");
                    checarAtualizacao(new GenericCallback() {
                        @Override
                        public void call() {
                            Log.d(TAG, "Atualizando DRM");
                            pegarChaveDRM(new GenericCallback() {
                                @Override
                                public void call() {
                                    Log.d(TAG, "Iniciando");
                                    inicializar();
                                }
                            });
                        }
                    });
                } else {
                    Log.d(TAG, "Atualizando DRM");
                    pegarChaveDRM(new GenericCallback() {
                        @Override
                        public void call() {
                            Log.d(TAG, "Iniciando");
                            inicializar();
                        }
                    });
                }
            }
        });
    }

    /**
     * Last step of the startup chain, reached only after the API check and the DRM key have both
     * succeeded. The home fragment replaces the splash before initDrawer builds the drawer on top
     * of the layout, and after that the auto-update service is started.
     */
    private void inicializar() {
        log.setText("");
        progress.setVisibility(View.GONE);

        setFragment(getHomeFragment());
        initDrawer();
        iniciarAutoUpdateService();

        // After startup the network receiver is removed, so later connectivity changes no longer
        // restart init or show the offline error over the running app. onStop may have removed it
        // already, and unregisterReceiver throws in that case.
        try {
            unregisterReceiver(networkChanged);
        } catch (Exception e) {
            Log.e(TAG, "networkChanged não registrado");
        }
    }

    /**
     * Guards the retry loop. When tentativas has passed the limit, for example 6 > 5, it shows the
     * error screen and sends no request. Retry then recreates the activity, which starts again
     * from onCreate.
     */
    void checarAPI(final GenericCallback callback) {
        if (tentativas > MAX_TENTATIVAS) {
            /*Erro... */
            log.setVisibility(View.GONE);
            removerSplashScreen();
            showErrorFragment(getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                    getResources().getString(R.string.unreachable_server),
                    getResources().getString(R.string.try_again),
                    new GenericCallback() {
                        @Override
                        public void call() {
                            recreate();
                        }
                    });
            return;
        }

        // "/checarConexao" is sent with no auth parameters, because it only checks that the server
        // answers.
        ApiService.load(
                this,
                "/checarConexao", null,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JsonObject object = new JsonParser().parse(response).getAsJsonObject();

                            // A reply whose "success" is not "1" throws with the server's
                            // "message". The catch shows the error screen at once, without
                            // counting a retry. A body that is not JSON, or lacks one of these
                            // fields, also ends up in the catch.
                            if (!object.get("success").getAsString().equals("1")) {
                                throw new Exception(object.get("message").getAsString());
                            }

                            if (callback != null) {
                                callback.call();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao checar api... " + e.getMessage());
                            log.setVisibility(View.GONE);
                            removerSplashScreen();
                            showErrorFragment(getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                                    getResources().getString(R.string.unreachable_server),
                                    getResources().getString(R.string.try_again),
                                    new GenericCallback() {
                                        @Override
                                        public void call() {
                                            recreate();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // The request itself failed. The count is raised and init runs again, and
                        // that call's checarAPI shows the error screen once the count passes the
                        // limit.
                        if (tentativas > MAX_TENTATIVAS) {
                            removerSplashScreen();
                            showErrorFragment(getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                                    getResources().getString(R.string.unreachable_server),
                                    getResources().getString(R.string.try_again),
                                    new GenericCallback() {
                                        @Override
                                        public void call() {
                                            init();
                                        }
                                    });
                        }
                        tentativas++;

                        init();
                    }
                }
        );
    }

    /**
     * Compares the server's versionCode with the installed one. A newer version hands control to
     * the updater; otherwise startup continues through the callback.
     */
    void checarAtualizacao(final GenericCallback callback) {
        ApiService.load(
                this,
                "/checkTVVersion",
                Utils.getAuthParams(this),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            int versaoAtual = Utils.getVersionCode(MainActivity.this);
                            JsonObject object = new JsonParser().parse(response).getAsJsonObject();

                            // When success is not "1", the catch below retries as for a failed
                            // request.
                            if (!object.get("success").getAsString().equals("1")) {
                                throw new Exception();
                            }

                            // For example, if the installed code is 10 and the server sends 11,
                            // the updater is launched with "url" and this activity finishes. If
                            // the server sends 10, the callback runs and startup continues.
                            // hasUpdateApp was checked before this method is called, so the launch
                            // intent exists here.
                            if (object.get("versionCode").getAsInt() > versaoAtual) {
                                /*Há uma atualização... */
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("jupiter.jupitertv_update");
                                launchIntent.putExtra("url", object.get("url").getAsString());
                                startActivity(launchIntent);
                                finish();
                            } else {
                                if (callback != null) {
                                    callback.call();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao checar Atualização");
                            // The retries below and in onError count in tentativas, so checarAPI
                            // shows the error screen once MAX_TENTATIVAS is passed.
                            tentativas++;
                            init();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Erro ao checar Atualização");
                        tentativas++;
                        init();
                    }
                }
        );
    }

    /**
     * Fetches the DRM key and stores it on the application object before inicializar runs, so
     * content that needs the key finds it set.
     */
    public void pegarChaveDRM(final GenericCallback callback) {
        ApiService.load(
                this,
                "/pegarChaveDRM",
                Utils.getAuthParams(this),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JsonObject object = new JsonParser().parse(response).getAsJsonObject();

                            // When "success" is not "1", a "code" of "1" logs the user out without
                            // calling the callback. Any other code throws with the server message
                            // and shows the DRM error screen, whose retry button restarts init.
                            if (!object.get("success").getAsString().equals("1")) {
                                if (!object.get("code").getAsString().equals("1")) {
                                    throw new Exception(object.get("message").getAsString());
                                } else {
                                    deslogar();
                                    return;
                                }
                            }

                            // The key is read from the "drm" field. If that field is missing, the
                            // catch shows the DRM error screen.
                            String drm = object.get("drm").getAsString();
                            ((IApplication) getApplication()).setDrm(drm);

                            if (callback != null) {
                                callback.call();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao pegar chave de DRM. Erro: " + e.getMessage());
                            log.setText("");
                            removerSplashScreen();
                            showErrorFragment(getApplication().getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                                    getString(R.string.error_drm),
                                    getResources().getString(R.string.try_again),
                                    new GenericCallback() {
                                        @Override
                                        public void call() {
                                            // The error fragment is removed before init so that
                                            // mostrarSplashScreen can replace main_container with
                                            // the splash again.
                                            getSupportFragmentManager().beginTransaction().remove(getErrorFragment()).commit();

                                            init();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Erro ao pegar chave de DRM " + error);
                        // A failed request counts toward the same limit as the other startup
                        // steps.
                        tentativas++;
                        init();
                    }
                }
        );
    }

    /**
     * Clears the "logado" flag, then starts LoginActivity with NEW_TASK and CLEAR_TASK. This
     * clears the current task, so this activity is removed without calling finish.
     */
    private void deslogar() {
        sharedPref.edit().putBoolean("logado", false).apply();
        Intent logout_intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(logout_intent);
    }

    /**
     * If the error fragment is already visible, nothing is changed. The icon, texts and callback
     * of the error already on screen stay in place, and later errors are ignored. Otherwise the
     * content and button action are set before the fragment replaces whatever is in
     * main_container.
     */
    public void showErrorFragment(Drawable icon, String errorTitle, String btnText, final GenericCallback callback) {
        if (!getErrorFragment().isVisible()) {
            getErrorFragment().setErrorContent(icon,
                    errorTitle, btnText);
            getErrorFragment().setButtonClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    });
            setFragment(getErrorFragment());
        }
    }

    /**
     * Runs for each connectivity change while the receiver is registered. Online starts init.
     * Offline waits 5000 ms before showing the error screen, whose button recreates the activity.
     * The error is shown after the delay even if the network has come back by then.
     */
    GenericCallback networkChangedCallback = new GenericCallback() {
        @Override
        public void call() {
            if (Utils.isOnline(MainActivity.this)) {
                init();
            } else {
                /*Aguarda cinco segundos e mostra erro... */
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                showErrorFragment(getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                                        getResources().getString(R.string.unreachable_server),
                                        getResources().getString(R.string.try_again),
                                        new GenericCallback() {
                                            @Override
                                            public void call() {
                                                recreate();
                                            }
                                        });
                            }
                        }, 5000);
            }
        }
    };

    /**
     * Called with the download url of a new version. The dialog cannot be cancelled, so the only
     * ways to close it are OK, which launches the updater with the url and finishes, or "Agora
     * não", which clears dialogShowing so a later update can ask again.
     */
    UpdateListener listenerDeAtualizacao = new UpdateListener() {
        @Override
        public void onUpdateReceived(final String url) {
            Log.d(TAG, "onUpdateReceived: " + url);
            if (!dialogShowing) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("O Júpiter TV tem uma nova versão!")
                        .setMessage("Aperte OK para atualizar.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("jupiter.jupitertv_update");
                                        launchIntent.putExtra("url", url);
                                        startActivity(launchIntent);
                                        finish();
                                    }
                                })
                        .setNegativeButton("Agora não",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialogShowing = false;
                                    }
                                })
                        .setCancelable(false)
                        .show();

                // The flag is set after show so that further update broadcasts are ignored while
                // this dialog is open.
                dialogShowing = true;
            }
        }
    };

    /**
     * Marks the drawer's messages item with a "novo" badge and reloads the message list into the
     * message fragment.
     */
    MessageListener listenerDeMensagens = new MessageListener() {
        @Override
        public void onMessageReceived(Mensagem mensagem) {
            // The badge change touches drawer views, so it is posted to the UI thread. messages
            // and miniDrawer are set only in initDrawer, so a message that comes during startup
            // gets no badge.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messages == null) {
                        return;
                    }
                    messages.withBadge("novo");
                    miniDrawer.updateItem(messages.getIdentifier());
                }
            });

            // Called with a null callback, so the list is refreshed without opening the message
            // screen.
            pegarMensagens(null);
        }
    };

    /**
     * Registers updateReceiver for "UPDATE_FOUND" broadcasts. onStop unregisters it.
     */
    public void registerUpdateReceiver() {
        registerReceiver(updateReceiver,
                new IntentFilter("UPDATE_FOUND"));
    }

    /**
     * The visibility check avoids replacing the splash with itself when init runs again during
     * retries.
     */
    public void mostrarSplashScreen() {
        if (!getSplashFragment().isVisible()) {
            setFragment(getSplashFragment());
        }
    }

    /**
     * Uses a fade-out animation for the removal. The enter animation is 0 because nothing is
     * added.
     */
    public void removerSplashScreen() {
        if (splashFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(0, R.anim.fade_out);
            transaction.remove(getSplashFragment()).commit();
        }
    }

    /**
     * Replaces whatever fragment is in main_container. If the layout has no main_container, it
     * does nothing. Exceptions from the transaction, such as committing after state is saved, are
     * logged and ignored.
     */
    public void setFragment(Fragment fragment) {
        try {
            if (findViewById(R.id.main_container) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao mudar fragmento");
        }
    }

    /**
     * Fetches the user's messages and stores them in the message fragment's mensagens array. The
     * callback runs only on success. On a failed request or a bad reply it is skipped, and the
     * error is only logged.
     */
    public void pegarMensagens(final GenericCallback callback) {
        ApiService.load(
                this,
                "/pegarMensagens",
                Utils.getAuthParams(this),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JsonObject object = new JsonParser().parse(response).getAsJsonObject();

                            if (!object.get("success").getAsString().equals("1")) {
                                throw new Exception(object.get("message").getAsString());
                            }

                            // Gson maps the "mensagens" JSON array to Mensagem objects. A missing
                            // field gives null, which the drawer click handler treats the same as
                            // an empty list.
                            getMessageFragment().mensagens = new Gson().fromJson(object.get("mensagens"), Mensagem[].class);

                            if (callback != null) {
                                callback.call();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Não pôde obter as mensagens. Erro: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Erro ao pegar mensagens");
                    }
                }
        );
    }

    /**
     * Starts AutoUpdateService once startup has finished.
     */
    public void iniciarAutoUpdateService() {
        startService(new Intent(this, AutoUpdateService.class));
    }

    /**
     * Builds the four drawer items with fixed identifiers 1 to 4, which the click handler compares
     * against. The full drawer and its mini version are placed in a Crossfader around the shadow
     * view. Focus is blocked at first, so the remote's D-pad stays in the content until the drawer
     * is opened.
     */
    public void initDrawer() {
        // The items are not selectable, so the drawer keeps no selection highlight. The mini
        // drawer's selection is set by hand in the click handler instead.
        home = new PrimaryDrawerItem().withName("Início").withIcon(FontAwesome.Icon.faw_home).withIconColor(getResources().getColor(R.color.white)).withSelectedIconColor(getResources().getColor(R.color.default_background)).withSelectable(false);
        home.withTextColor(getResources().getColor(R.color.white)).withPostOnBindViewListener(new OnPostBindViewListener() {
            @Override
            public void onBindView(IDrawerItem drawerItem, View view) {
                // Each item view is made focusable after binding so that the remote's D-pad can
                // move between drawer rows.
                view.setFocusable(true);
            }
        });
        home.withIdentifier(1L);

        filmes = new PrimaryDrawerItem().withName("Filmes").withIcon(FontAwesome.Icon.faw_film).withIconColor(getResources().getColor(R.color.white)).withSelectedIconColor(getResources().getColor(R.color.default_background)).withSelectable(false);
        filmes.withTextColor(getResources().getColor(R.color.white)).withPostOnBindViewListener(new OnPostBindViewListener() {
            @Override
            public void onBindView(IDrawerItem drawerItem, View view) {
                view.setFocusable(true);
            }
        });
        filmes.withIdentifier(2L);

        // Only the messages item has a badge style: red with white text. listenerDeMensagens sets
        // its badge and the messages click clears it.
        messages = new PrimaryDrawerItem().withName("Mensagens").withIcon(FontAwesome.Icon.faw_envelope1).withIconColor(getResources().getColor(R.color.white)).withBadgeStyle(new BadgeStyle(Color.RED, Color.RED).withTextColor(Color.WHITE)).withSelectedIconColor(getResources().getColor(R.color.default_background)).withSelectable(false);
        messages.withTextColor(getResources().getColor(R.color.white)).withPostOnBindViewListener(new OnPostBindViewListener() {
            @Override
            public void onBindView(IDrawerItem drawerItem, View view) {
                view.setFocusable(true);
            }
        });
        messages.withIdentifier(3L);

        conta = new PrimaryDrawerItem().withName("Configurações").withIcon(FontAwesome.Icon.faw_cogs).withIconColor(getResources().getColor(R.color.white)).withSelectedIconColor(getResources().getColor(R.color.default_background)).withSelectable(false);
        conta.withTextColor(getResources().getColor(R.color.white)).withPostOnBindViewListener(new OnPostBindViewListener() {
            @Override
            public void onBindView(IDrawerItem drawerItem, View view) {
                view.setFocusable(true);
            }
        });
        conta.withIdentifier(4L);

        drawer = new DrawerBuilder().withActivity(this)
                .withSliderBackgroundColor(getResources().getColor(R.color.cinza_drawer))
                .addDrawerItems(home, filmes, messages, conta)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        long id = drawerItem.getIdentifier();

                        // Choosing the screen that is already visible reloads it after 200 ms
                        // instead of replacing it. Home reloads its rows and gets focus back, and
                        // Filmes runs init again.
                        if (id == home.getIdentifier()) {
                            if (!getHomeFragment().isVisible()) {
                                setFragment(getHomeFragment());
                            } else {
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getHomeFragment().loadRows();
                                                getHomeFragment().changeFocus(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                            }
                                        }, 200);
                            }
                            setDrawerClosed();
                            crossFader.crossFade();
                            miniDrawer.setSelection(home.getIdentifier());
                        } else if (id == filmes.getIdentifier()) {
                            if (!getDiscoverFragment().isVisible()) {
                                setFragment(getDiscoverFragment());
                                // The mini drawer selection moves to Filmes only when the screen
                                // actually changes, while Home sets its selection on every click.
                                miniDrawer.setSelection(filmes.getIdentifier());
                            } else {
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getDiscoverFragment().init();
                                            }
                                        }, 200);
                            }
                            setDrawerClosed();
                            crossFader.crossFade();
                        } else if (drawerItem.getIdentifier() == messages.getIdentifier()) {
                            // The message screen opens only after the list has been fetched. After
                            // 200 ms, an empty or null list shows a toast instead, and opening the
                            // screen clears the badge. If the fetch fails, the callback never runs
                            // and the drawer stays open.
                            pegarMensagens(new GenericCallback() {
                                @Override
                                public void call() {
                                    crossFader.crossFade();
                                    setDrawerClosed();

                                    new Handler().postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if ((getMessageFragment().mensagens == null) ||
                                                            (getMessageFragment().mensagens.length == 0)) {
                                                        Toast.makeText(MainActivity.this, "Sem novas mensagens...", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        setFragment(getMessageFragment());
                                                        messages.withBadge((String) null);
                                                        miniDrawer.updateItem(messages.getIdentifier());
                                                    }
                                                }
                                            }, 200);
                                }
                            });
                        } else if (drawerItem.getIdentifier() == conta.getIdentifier()) {
                            // Settings opens as its own activity. The drawer collapses 200 ms
                            // later and focus returns to the home fragment's content.
                            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            crossFader.crossFade();
                                            setDrawerClosed();
                                            getHomeFragment().changeFocus(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                        }
                                    },
                                    200);
                        }
                        // Returning false leaves the library's default click handling in place
                        // after these actions.
                        return false;
                    }
                }).withGenerateMiniDrawer(true).buildView();
        miniDrawer = drawer.getMiniDrawer();

        // The expanded drawer is 300 dp wide and the mini drawer 72 dp. Both are converted to
        // pixels for the current screen density before being passed to Crossfader.
        int drawerFirstWidth = (int) UIUtils.convertDpToPixel(300, this);
        int drawerSecondWidth = (int) UIUtils.convertDpToPixel(72, this);
        crossFader = new Crossfader()
                .withContent(findViewById(R.id.shadow))
                .withFirst(drawer.getSlider(), drawerFirstWidth)
                .withSecond(miniDrawer.build(this), drawerSecondWidth)
                .build();
        // The sliding pane starts with focus blocked, which matches setDrawerClosed, so D-pad
        // input stays in the content.
        crossFader.getCrossFadeSlidingPaneLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        //define the crossfader to be used with the miniDrawer. This is required to be able to automatically toggle open / close
        miniDrawer.withCrossFader(new CrossfadeWrapper(crossFader));
        // Clears any item the builder selected, so no drawer row starts highlighted.
        drawer.deselect();
    }

    /**
     * Blocking descendant focus on both the item list and the sliding pane keeps D-pad focus out
     * of the drawer while it is collapsed.
     */
    public void setDrawerClosed() {
        drawer.getRecyclerView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        crossFader.getCrossFadeSlidingPaneLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Allows focus into the drawer list and the sliding pane so the D-pad can reach the drawer
     * rows.
     */
    public void setDrawerOpen() {
        drawer.getRecyclerView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        crossFader.getCrossFadeSlidingPaneLayout().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Picks the focus mode from isCrossFaded as it is before crossFade flips the view. The
     * crossFade call comes last for that reason.
     */
    public void toogleDrawer() {
        if (crossFader.isCrossFaded()) {
            setDrawerClosed();
        } else {
            setDrawerOpen();

            drawer.getRecyclerView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Focus is requested 100 ms later so the rows can accept it after
                            // focusability changes. getChildAt returns null if the list has no
                            // child at that index.
                            drawer.getRecyclerView().getChildAt(selected_menu_position).requestFocus();
                        }
                    }, 100);
        }
        crossFader.crossFade();
    }

    /**
     * Routes remote keys. Back and Menu drive the drawer, and D-pad keys go to the discover
     * fragment when it is visible. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed in every branch except where the discover fragment's own onKeyDown
            // decides. super is never called for it, so Back does not finish this activity. Before
            // initDrawer has run, crossFader is null and Back does nothing.
            case KeyEvent.KEYCODE_BACK:
                if (crossFader != null) {
                    if (crossFader.isCrossFaded()) {
                        toogleDrawer();
                        if (getHomeFragment().isVisible()) {
                            getHomeFragment().changeFocus(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                            getHomeFragment().restoreSelectedView();
                        } else if (getDiscoverFragment().isVisible()) {
                            return getDiscoverFragment().onKeyDown(keyCode, event);
                        }
                    } else {
                        if (getDiscoverFragment().isVisible()) {
                            return getDiscoverFragment().onKeyDown(keyCode, event);
                        }
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
                // Menu is ignored and returned as unhandled while the splash or the home
                // fragment's error fragment is visible, so the drawer cannot open during startup.
                // Otherwise the drawer toggles and focus is set on whichever of the home or
                // message fragments is visible.
                if (!getSplashFragment().isVisible() && !getHomeFragment().getErrorFragment().isVisible()) {
                    toogleDrawer();
                    if (getHomeFragment().isVisible()) {
                        if (crossFader.isCrossFaded()) {
                            getHomeFragment().changeFocus(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                            getHomeFragment().restoreSelectedView();
                        } else {
                            getHomeFragment().changeFocus(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        }
                    }
                    if (getMessageFragment().isVisible()) {
                        if (crossFader.isCrossFaded()) {
                            getMessageFragment().changeFocus(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        } else {
                            getMessageFragment().changeFocus(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        }
                    }
                    if (getDiscoverFragment().isVisible()) {
                        return getDiscoverFragment().onKeyDown(keyCode, event);
                    }
                    return true;
                } else {
                    return false;
                }
            // D-pad keys are handled by the discover fragment when it is visible. In every other
            // case the switch falls through to super, so the arrows move focus as usual.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getDiscoverFragment().isVisible()) {
                    return getDiscoverFragment().onKeyDown(keyCode, event);
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when the updater package can be launched. This decides whether onCreate sets the time
     * zone and whether init runs the version check.
     */
    public boolean hasUpdateApp() {
        return getPackageManager().getLaunchIntentForPackage("jupiter.jupitertv_update") != null;
    }
}
