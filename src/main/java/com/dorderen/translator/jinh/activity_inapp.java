/*
 * Donation screen that sells in-app items through the Play billing service and records the result
 * as an "ad_free" flag in default shared preferences. onCreate binds to the service, reflects the
 * stored flag in the donation views, and offers a dialog of four SKUs. A chosen SKU starts a buy
 * intent with request code 1001. Its result comes back in onActivityResult, where the purchase
 * signature is checked against the embedded RSA key before the flag is set. The menu key offers to
 * clear the flag and consume owned purchases. billingService stays null until the connection
 * callback runs, so earlier billing calls fail inside their try blocks and are only logged.
 */
package com.dorderen.translator.jinh;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONObject;

public class activity_inapp extends AppCompatActivity
{
    /**
     * Base64 of an X.509-encoded RSA public key, decoded on every call to verifyPurchase and also
     * handed to the billing helper.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4U+rESUuaK9RD01p5zWa2T3KD/EVWgNX1zee9semYWbiRN5y8lihxol1afOa+xYyCQhd80wER6UZIxFKPyAfb6NEV2AlwAE8GK46OH8V9xptALHpiM8aCw8YUifXvoKfjdwFXH9CdHLScJZtlGCAo0z6ySI1wOpx7QfdriU71wMprAT67kHxmY3b+crEJ4wdndUN/z4BTL7NbfZh/DhvFrPZQU6G6EQ4rYfxrXl9CTNw3xmWNVXlQHARwtQcqGNTUrfZ5fwrjp+Rjfen+9ro7Zavv5O1+rZCo2AjuwDIM7LOshsV2LeTS6N4nn0E6TQVdg5yXJ92EUhTzIuVN6uj+QIDAQAB";
    /**
     * Set from the service binder when the connection is made and cleared on disconnect; every
     * billing call goes through it.
     */
    b.a.a.a.a_2 billingService;
    b.b.a.a.a.c_2 billingHelper;
    /**
     * The same connection object is passed to bindService in onCreate and to unbindService in
     * onDestroy.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            billingService = b.a.a.a.a_2.a_3.a(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }
    };
    /**
     * Copy of the stored flag, updated only by refreshDonationState. showDonationThanks writes the
     * preference but not this field, and the click listeners read this field.
     */
    boolean adFree;
    SharedPreferences prefs;

    public activity_inapp()
    {
        // This purchase listener is created but never registered.
        new b.b.a.a.a.c_2.b_2()
        {
            @Override
            public void a(b.b.a.a.a.d result, b.b.a.a.a.e purchase)
            {
                showDonationThanks();
            }
        };
    }

    /**
     * Needs the content view and prefs, both set in onCreate before refreshDonationState first
     * calls it. It is reached from a verified purchase, from response code 7 in launchPurchase,
     * and from a stored flag at startup.
     */
    private void showDonationThanks()
    {
        ((ImageView) this.findView(R.id.donation_icon)).setImageResource(R.drawable.ic_donation_green2);
        this.findView(R.id.donation_thanks).setVisibility(View.VISIBLE);
        this.findView(R.id.donation_button).setVisibility(View.INVISIBLE);
        prefs.edit().putBoolean("ad_free", true).apply();
        Toast.makeText(this, getString(R.string.s_etc_donation_thanks), Toast.LENGTH_LONG).show();
    }

    private void refreshDonationState()
    {
        // The local variable shadows the field and is then copied into it.
        boolean adFree = this.prefs.getBoolean("ad_free", false);
        this.adFree = adFree;
        if (adFree)
        {
            showDonationThanks();
            this.prefs.edit().putInt("user_title", 1).apply();
        } else
        {
            ((ImageView) this.findView(R.id.donation_icon)).setImageResource(R.drawable.ic_donation);
            // INVISIBLE hides the views but keeps their layout space.
            this.findView(R.id.donation_thanks).setVisibility(View.INVISIBLE);
            this.findView(R.id.donation_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service returns a bundle for the given SKU. When it holds a BUY_INTENT, the intent is
     * started so the result returns to onActivityResult. Without one, only response code 7
     * switches to the thanks state; any other code does nothing.
     */
    public void launchPurchase(String sku)
    {
        try
        {
            Bundle bundle = this.billingService.a(3, getPackageName(), sku, "inapp", "test");
            PendingIntent buyIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
            if (buyIntent != null)
            {
                // Request code 1001 must match the check in onActivityResult, or the result is
                // ignored.
                startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } else
            {
                int responseCode = bundle.getInt("RESPONSE_CODE");
                if (responseCode == 7)
                {
                    showDonationThanks();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Thin wrapper over findViewById that returns a plain View, so callers cast where they need a
     * subtype.
     */
    public View findView(int id)
    {
        return super.findViewById(id);
    }

    /**
     * Returns false for null data or a null signature. It checks a SHA1withRSA signature over the
     * UTF-8 bytes of the purchase data. Any exception, such as malformed Base64, also yields
     * false, so a bad signature never grants the thanks state.
     */
    private static boolean verifyPurchase(String signedData, String signature)
    {
        if (signedData == null || signature == null)
        {
            return false;
        }
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the service for owned "inapp" items. On response code 0 it reads each entry's
     * purchaseToken from its JSON and passes the token to billingService.b. An entry without a
     * token throws JSONException, which ends the loop; tokens already handled stay handled. A
     * missing list throws in size() and is caught the same way.
     */
    public void consumePurchases()
    {
        try
        {
            Bundle bundle = billingService.a(3, getPackageName(), "inapp", null);
            if (bundle.getInt("RESPONSE_CODE") == 0)
            {
                ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] tokens = new String[purchaseDataList.size()];
                for (int i = 0; i < purchaseDataList.size(); i++)
                {
                    JSONObject purchase = new JSONObject(purchaseDataList.get(i));
                    tokens[i] = purchase.getString("purchaseToken");
                    billingService.b(3, getPackageName(), tokens[i]);
                }
                // Logs only the number of tokens, under that literal tag.
                Log.i("Arrays.toString(tokens)", String.valueOf(tokens.length));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        System.out.println("requestCode : " + requestCode);
        System.out.println("resultCode : " + resultCode);
        // Only request 1001 with RESULT_OK (-1), and only when the helper returns false, reaches
        // the verification. A cancelled flow returns resultCode 0 and is ignored.
        if ((requestCode == 1001) && (resultCode == -1) && !this.billingHelper.a(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
            // The response code is read and discarded; the outcome rests only on the signature
            // check below.
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (verifyPurchase(purchaseData, dataSignature))
            {
                showDonationThanks();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_inapp);
        Toolbar toolbar = this.findViewById(R.id.actionbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets show_ad to false each time this screen is created, whatever the purchase state.
        this.prefs.edit().putBoolean("show_ad", false).apply();
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // Flag 1 is Context.BIND_AUTO_CREATE. The service is only usable after onServiceConnected
        // runs.
        bindService(billingIntent, serviceConnection, 1);
        billingHelper = new b.b.a.a.a.c_2(this, BASE64_PUBLIC_KEY);
        billingHelper.a(true);
        billingHelper.a(new b.b.a.a.a.c_2.c_3()
        {
            @Override
            public void a(b.b.a.a.a.d result)
            {
                result.b();
            }
        });
        // Must run after prefs is assigned and before the adFree check below decides whether the
        // dialog opens on its own.
        refreshDonationState();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The item index maps in order to the SKUs in the switch: 0 is ad_free, and 1 to 3 are
        // item00 to item02.
        CharSequence[] dialogList = {getString(R.string.s_etc_donation_00), getString(R.string.s_etc_donation_01), getString(R.string.s_etc_donation_02), getString(R.string.s_etc_donation_03)};
        builder.setTitle(R.string.s_etc_donation_summary);
        builder.setItems(dialogList, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        launchPurchase("ad_free");
                        break;
                    case 1:
                        launchPurchase("item00");
                        break;
                    case 2:
                        launchPurchase("item01");
                        break;
                    case 3:
                        launchPurchase("item02");
                        break;
                }
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // Opens the picker as soon as the screen appears, unless the stored flag was already set.
        if (!this.adFree) {
            builder.show();
        }
        this.findView(R.id.donation_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!adFree) {
                    builder.show();
                }
            }
        });
        this.findView(R.id.donation_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!adFree) {
                    builder.show();
                }
            }
        });
        // Clears only the local flag and redraws the views; purchases held by the billing service
        // are not touched.
        this.findView(R.id.button2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                prefs.edit().putBoolean("ad_free", false).apply();
                refreshDonationState();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.serviceConnection != null) {
            this.unbindService(this.serviceConnection);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The support action bar claims the menu key, so its press is handed to onKeyDown here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 82 is KeyEvent.KEYCODE_MENU, the key that dispatchKeyEvent forwards here.
        if (keyCode != 82) {
            return super.onKeyDown(keyCode, event);
        }
        // Clearing needs two confirmations: the snackbar's YES, then the dialog's OK.
        final Snackbar snackbar = Snackbar.make(this.findView(R.id.main_content), "Remove the purchase history?", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red_400));
        snackbar.setAction("YES", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity_inapp.this);
                dialog.setNegativeButton(getString(android.R.string.cancel), null);
                dialog.setTitle("Are you sure?");
                dialog.setMessage("It can't be undone.");
                dialog.setIcon(R.drawable.ic_info);
                dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flag is cleared before consuming, but refreshDonationState is not
                        // called, so the views keep their current state until the next refresh.
                        prefs.edit().putBoolean("ad_free", false).apply();
                        consumePurchases();
                        Snackbar.make(findView(R.id.main_content), getString(R.string.abc_action_mode_done).toUpperCase(), Snackbar.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }
        });
        snackbar.show();
        // Returns false, so the key press is reported as unhandled to dispatchKeyEvent's caller.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar's up arrow is handled here; it closes the screen.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        this.finish();
        return true;
    }

}
