/*
 * Wraps a bound in-app billing service so an app can set up billing, look up product details, buy
 * products and check ownership, with results reported through a PurchaseListener. startSetup binds
 * the service, and its connection callback checks billing support, sets setupDone and calls
 * onSetupFinished; getSkuDetails, launchPurchaseFlow and isPurchased all need that step to have
 * succeeded first. A purchase started by launchPurchaseFlow returns through the activity result,
 * which the caller hands to handleActivityResult; that method checks the RSA signature, updates
 * the cached purchase list and calls onPurchased. The owned-purchase cache is filled once, lazily,
 * by restorePurchases on the first isPurchased call. dispose unbinds the service and blocks every
 * later use of the helper.
 */
package com.CyveVex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.CyveVex.util.Base64;
import com.CyveVex.util.DetailsMap;
import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing helper class
 */
public class BillingHelper
{
    /**
     * The billing callback interface
     */
    public interface PurchaseListener
    {
        /**
         * Called on billing setup finished
         * 
         * @param success      Success flag
         */
        public void onSetupFinished(boolean success);

        /**
         *  Called on purchase completed
         * 
         * @param skuDetails   The SKU details
         */
        public void onPurchased(SkuDetails skuDetails);
    }

    /**
     * SKU details
     */
    public static class SkuDetails
    {
        /** Product ID */
        public String productId;

        /** Price string */
        public String price;

        /** Name */
        public String title;

        /** Description */
        public String description;

        /** Owned */
        public boolean owned;

        /**
         * Create a SKU Details
         * 
         * @param jsonSkuDetails
         * @param appName
         * @throws JSONException
         */
        public SkuDetails(String jsonSkuDetails, String appName) throws JSONException
        {
            // Throws JSONException only when the text is not a valid JSON object; missing fields
            // become empty strings through optString, so no field is left null.
            JSONObject object = new JSONObject(jsonSkuDetails);

            this.productId = object.optString("productId");
            this.price = object.optString("price");
            this.title = object.optString("title");

            // Strips a trailing " (appName)" style suffix from the title, keeping the text before
            // the parenthesis.
            if (this.title.endsWith("(" + appName + ")"))
            {
                // The extra 2 covers the two parentheses, for example title "Coins (Game)" of
                // length 12 with appName "Game" gives 12 - 4 - 2 = 6, so the title becomes "Coins
                // " and keeps the space before the parenthesis.
                this.title = this.title.substring(0, this.title.length() - appName.length() - 2);
            }

            this.description = object.optString("description");
            // Ownership is not in the JSON; getSkuDetails sets it afterwards from the cached
            // purchase list.
            this.owned = false;
        }
    }

    /**
     * Purchase data
     */
    private static class Purchase
    {
        /** Order ID */
        public String orderId;

        /** Product ID */
        public String productId;

        /** Purchase time */
        public long purchaseTime;

        /** Purchase state */
        public int purchaseState;

        /** Payload */
        public String developerPayload;

        /** Token */
        public String token;

        /**
         * Create a purchase data
         * 
         * @param jsonPurchase
         * @throws JSONException
         */
        public Purchase(String jsonPurchase) throws JSONException
        {
            // Like SkuDetails, any absent field falls back to an empty string or zero, and only
            // malformed JSON throws.
            JSONObject object = new JSONObject(jsonPurchase);

            this.orderId = object.optString("orderId");
            this.productId = object.optString("productId");
            this.purchaseTime = object.optLong("purchaseTime");
            this.purchaseState = object.optInt("purchaseState");
            this.developerPayload = object.optString("developerPayload");
            // Reads the "token" field and falls back to "purchaseToken" when "token" is absent.
            this.token = object.optString("token", object.optString("purchaseToken"));
        }
    }

    /** License key */
    private String licenseKey;

    /** Application name */
    private String appName;

    /** Package name */
    private String packageName;

    /** Purchase listener */
    private PurchaseListener listener;

    /** Setup started flag */
    private boolean setupStarted;

    /** Setup done flag */
    private boolean setupDone;

    /** The IInAppBillingService service */
    private IInAppBillingService service;

    /** The service connection */
    private ServiceConnection serviceConnection;

    /** Purchases */
    private LinkedList<Purchase> purchases;

    /** Purchased queried flag */
    private boolean purchasesQueried;

    /** Disposed flag */
    private boolean disposed;

    /**
     * Create the billing helper class
     * 
     * @param appName           Application name
     * @param packageName       Package name
     * @param licenseKey        License key
     * @param listener          Purchase listener
     */
    public BillingHelper(String appName, String packageName, String licenseKey, PurchaseListener listener)
    {
        this.licenseKey = licenseKey;
        this.appName = appName;
        this.packageName = packageName;
        this.listener = listener;
        this.setupStarted = false;
        this.setupDone = false;
        this.service = null;
        this.serviceConnection = null;
        // The purchase cache starts empty and unqueried; restorePurchases fills it on first need.
        this.purchases = new LinkedList<Purchase>();
        this.purchasesQueried = false;
        this.disposed = false;
    }

    /**
     * Describe billing response
     * 
     * @param response      Response code
     * @return              The description
     */
    private String describeResponse(int response)
    {
        String text;

        // Only the listed codes have a text; 0 and 2 also fall to "Unknown", which is also what
        // getResponseCode's fallback of 0 maps to.
        switch (response)
        {
            case 1:
                text = "User Cancelled";
                break;
                
            case 3:
                text = "Billing unavailable";
                break;
                
            case 4:
                text = "Item unavailable";
                break;
                
            case 5:
                text = "Developer error";
                break;
                
            case 6:
                text = "Result error";
                break;
                
            case 7:
                text = "Item already owned";
                break;
                
            case 8:
                text = "Item not owned";
                break;
                
            default:
                text = "Unknown";
                break;
        }

        return text;
    }

    /**
     * Update purchase list
     * 
     * @param purchase      Purchase data
     */
    private void updatePurchase(Purchase purchase)
    {
        // Before the first restorePurchases call the list is not kept up to date, because that
        // call clears and refills it from the service anyway.
        if (this.purchasesQueried)
        {
            for (Purchase p : this.purchases)
            {
                // Matches product IDs ignoring case, so at most one earlier entry with the same ID
                // is replaced rather than duplicated.
                if (p.productId.equalsIgnoreCase(purchase.productId))
                {
                    // Removing inside the for-each loop is followed at once by break, so the
                    // iterator is never advanced after the list changes.
                    this.purchases.remove(p);

                    break;
                }
            }

            this.purchases.add(purchase);
        }
    }

    /**
     * Test if a billing response is ok or not
     * 
     * @param bundle        Response bundle
     * @return              Response ok flag
     */
    private boolean isResponseOk(Bundle bundle)
    {
        // A bundle with no RESPONSE_CODE key counts as success, which is why the default is true.
        boolean ok = true;

        Object code = bundle.get("RESPONSE_CODE");
        if (code != null)
        {
            if (code instanceof Integer)
            {
                ok = ((Integer) code) == 0;
            }
            else if (code instanceof Long)
            {
                // Long codes are narrowed to int before the compare, matching how getResponseCode
                // reads them.
                ok = ((int) ((Long) code).longValue()) == 0;
            }
            else
            {
                // A code of any other type is treated as a failure.
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Get a response code from a response bundle
     * 
     * @param bundle        Response bundle
     * @return              Response code
     */
    private int getResponseCode(Bundle bundle)
    {
        // Returns 0 when the key is missing or holds a type other than Integer or Long, so callers
        // cannot tell those cases apart from a real 0.
        int responseCode = 0;
        
        Object code = bundle.get("RESPONSE_CODE");
        if (code != null)
        {
            if (code instanceof Integer)
            {
                responseCode = (Integer) code;
            }
            else if (code instanceof Long)
            {
                responseCode = (int) ((Long) code).longValue();
            }
        }
        
        return responseCode;
    }

    /**
     * Restore purchases from the billing service
     * 
     * @return          Success flag
     */
    private boolean restorePurchases()
    {
        // Queries the service only once per setup; later calls return true and keep the cached
        // list, which updatePurchase maintains from then on.
        if (!this.purchasesQueried)
        {
            // Set before the query, so a failed query is not retried on later calls; the list is
            // simply left empty.
            this.purchasesQueried = true;

            // "start" is a marker for the first page only; it is swapped for null before the first
            // request so the service gets no continuation token.
            String continueKey = "start";

            // The cache is rebuilt from scratch so stale entries from a previous query cannot
            // remain.
            this.purchases.clear();

            // Pages are fetched until the service returns no continuation token, or an empty one.
            while ((continueKey != null) && !TextUtils.isEmpty(continueKey))
            {
                boolean start = continueKey.equals("start");

                try
                {
                    if (start)
                    {
                        continueKey = null;
                    }

                    // Each page is requested with the continuation token returned by the previous
                    // page, or null for the first page.
                    Bundle bundle = this.service.getPurchases(3, this.packageName, "inapp", continueKey);

                    // All three lists must be present and the response code must be OK; otherwise
                    // the whole restore fails and no partial list is kept.
                    if (!isResponseOk(bundle) || !bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
                            || !bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
                            || !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                    {
                        Log.e("Billing", "Unsuccessful get purchases bundle");

                        // Clearing on any failure keeps isPurchased from reporting from a
                        // half-filled list.
                        this.purchases.clear();

                        return false;
                    }

                    // The data and signature lists are read in parallel, with entry i of one
                    // paired with entry i of the other.
                    ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> purchaseSignatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // A bad entry is logged and skipped without stopping the loop, so one
                    // malformed purchase does not drop the others.
                    for (int i = 0; i < purchaseData.size(); i++)
                    {
                        try
                        {
                            Purchase purchase = new Purchase(purchaseData.get(i));

                            String verifyFailed = null;

                            // Product IDs starting with "android.test." skip signature checking;
                            // all other purchases must verify against the license key.
                            if ((purchase.productId == null) || !purchase.productId.startsWith("android.test."))
                            {
                                verifyFailed = verifySignature(purchaseData.get(i), purchaseSignatures.get(i));
                            }

                            // verifySignature returns null only on success, so purchases that fail
                            // verification are left out of the cache.
                            if (verifyFailed == null)
                            {
                                this.purchases.add(purchase);
                            }

                        }
                        catch (NullPointerException npe)
                        {
                            // Raised, for example, when the signature list is shorter than the
                            // data list and get returns null entries or the pair is missing.
                            Log.e("Billing", "Purchase invalid bundle exception : " + npe.toString());
                        }
                        catch (JSONException je)
                        {
                            Log.e("Billing", "Purchase parse exception : " + je.toString());
                        }
                    }

                    // A missing token gives null and ends the loop after this page.
                    continueKey = bundle.getString("INAPP_CONTINUATION_TOKEN");
                }
                catch (NullPointerException npe)
                {
                    Log.e("Billing", "Purchase invalid bundle exception : " + npe.toString());
                    // A null bundle or list anywhere in this page also clears the cache and fails
                    // the whole restore.
                    this.purchases.clear();

                    return false;
                }
                catch (RemoteException e)
                {
                    Log.e("Billing", "Get purchases remote exception : " + e.toString());
                    this.purchases.clear();

                    return false;
                }
            }
        }

        // Also returns true when purchases were queried earlier, even if that earlier query failed
        // and left the list empty.
        return true;
    }
    
    /**
     * Get SKU details
     * 
     * @param productId     SKU product ID
     * @return              SKU details
     */
    public SkuDetails getSkuDetail(String productId)
    {
        // Wraps getSkuDetails for a single product; null means setup was not done, the query
        // failed, or the product was not found.
        SkuDetails skuDetail = null;
        
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(productId);
        
        Vector<SkuDetails> skuDetails = getSkuDetails(skus);
        // Exactly one result is required, since asking for one ID can return zero or one entry.
        if ((skuDetails != null) && (skuDetails.size() == 1))
        {
            skuDetail = skuDetails.firstElement();
        }
        
        return skuDetail;
    }

    /**
     * Verify a purchase data signature
     * 
     * @param signedData        Signed data
     * @param signature         Signature
     * @return                  Error description, or null if the signature is valid
     */
    public String verifySignature(String signedData, String signature)
    {
        String error = null;

        // Each input is checked in turn and the first missing one names the error, so an absent
        // signed data is reported before an absent key.
        if ((signedData != null) && !TextUtils.isEmpty(signedData))
        {
            if ((this.licenseKey != null) && !TextUtils.isEmpty(this.licenseKey))
            {
                if ((signature != null) && !TextUtils.isEmpty(signature))
                {
                    try
                    {
                        // The license key is expected as a Base64 encoded X.509 public key; after
                        // dispose it is null, so every check then returns "Missing license".
                        byte[] decodedKey = Base64.decode(this.licenseKey);
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
                        // Verifies with SHA-1 and RSA over the bytes of the signed data string in
                        // the platform default charset.
                        Signature sig = Signature.getInstance("SHA1withRSA");
                        sig.initVerify(key);
                        sig.update(signedData.getBytes());

                        // The signature arrives Base64 encoded and is decoded before the check.
                        if (!sig.verify(Base64.decode(signature)))
                        {
                            error = "Failed to verify signature";
                        }
                        else
                        {
                            error = null;
                        }

                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        error = "No such algorithm";
                    }
                    catch (InvalidKeySpecException e)
                    {
                        error = "Invalid key specification";
                    }
                    catch (InvalidKeyException e)
                    {
                        error = "Invalid key";
                    }
                    catch (SignatureException e)
                    {
                        error = "Signature exception";
                    }
                    catch (Base64.DecoderException e)
                    {
                        error = "Base 64 decode exception";
                    }
                }
                else
                {
                    error = "Missing signature";
                }
            }
            else
            {
                error = "Missing license";
            }
        }
        else
        {
            error = "Missing signed data";
        }

        // Returns null only when the signature verifies; every other path returns a short error
        // text for logging.
        return error;
    }

    /**
     * Get SKU details list
     * 
     * @param productIds        Product IDs
     * @return                  The list of sku details
     */
    public Vector<SkuDetails> getSkuDetails(ArrayList<String> productIds)
    {
        // Stays null on any failure, so callers can tell a failed query from a successful one that
        // found nothing, which gives an empty vector.
        Vector<SkuDetails> detailsList = null;

        // setupDone is only set once the service connection confirmed billing support.
        if (!this.setupDone)
        {
            Log.e("Billing", "Billing not setup");
        }
        else
        {
            Bundle querySkus = new Bundle();
            // The IDs are sent in one request; the result is later matched back to them by product
            // ID.
            querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

            Bundle bundle = null;

            try
            {
                // A RemoteException is logged and leaves bundle null, which the null check below
                // turns into a failed result.
                bundle = this.service.getSkuDetails(3, this.packageName, "inapp", querySkus);
            }
            catch (RemoteException e)
            {
                Log.e("Billing", "Get SKU details remote exception : " + e.toString());
            }

            if (bundle == null)
            {
                Log.e("Billing", "Get SKU details returned null");
            }
            else
            {
                if (!bundle.containsKey("DETAILS_LIST"))
                {
                    Log.e("Billing", "SKU details does not include DETAILS LIST");
                }
                else
                {
                    // DETAILS_LIST must be present and the response code OK; a missing code counts
                    // as OK through isResponseOk.
                    if (!isResponseOk(bundle))
                    {
                        Log.e("Billing", "Get SKU details bundle not successful");
                    }
                    else
                    {
                        ArrayList<String> jsonDetailsList = bundle.getStringArrayList("DETAILS_LIST");
                        SkuDetails details;

                        // Details are keyed by product ID so the result can be put back into the
                        // caller's order below.
                        DetailsMap<String, SkuDetails> detailsMap = new DetailsMap<String, SkuDetails>();
                        
                        for (String object : jsonDetailsList)
                        {
                            details = null;
                            
                            try
                            {
                                details = new SkuDetails(object, this.appName);
                            }
                            catch (JSONException e)
                            {
                                Log.e("Billing", "Get SKU details invalid detail bundle : " + e.toString());
                            }

                            if (details != null)
                            {
                                // isPurchased may trigger the one-time purchase query here, so the
                                // first details lookup can make extra service calls.
                                if (isPurchased(details.productId))
                                {
                                    details.owned = true;
                                }
                                
                                detailsMap.put(details.productId, details);
                            }
                        }
                        
                        // The output follows the order of productIds, not the order the service
                        // returned; IDs with no details are left out, and an ID asked for twice
                        // appears twice.
                        detailsList = new Vector<SkuDetails>();
                        
                        for (String product : productIds)
                        {
                            if (detailsMap.containsKey(product))
                            {
                                detailsList.add(detailsMap.get(product));
                            }
                        }
                    }
                }
            }
        }

        return detailsList;
    }

    /**
     * Handle an activity result
     * 
     * @param resultCode            Result code
     * @param data                  Returning data
     */
    public void handleActivityResult(int resultCode, Intent data)
    {
        // Results are ignored before setup succeeds or after dispose, and the request code is not
        // checked here.
        if (this.setupDone && !this.disposed)
        {
            if (data == null)
            {
                Log.e("Billing", "Null purchase response");
            }
            else
            {
                // Both extras may be absent, for example when the user cancels the purchase.
                String data_purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
                String data_signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                String productId = null;
                boolean failed = false;

                if (data_purchase != null)
                {
                    try
                    {
                        // Parsed first only to get the product ID, which decides whether signature
                        // checking is skipped.
                        productId = new Purchase(data_purchase).productId;
                    }
                    catch (JSONException e)
                    {
                        Log.e("Billing", "Parse purchase error : " + e.toString());
                        failed = true;
                    }
                }

                // Success needs both an OK activity result and an OK response code in the extras;
                // a missing code counts as OK.
                if ((resultCode == Activity.RESULT_OK) && isResponseOk(data.getExtras()))
                {
                    if (data_purchase == null)
                    {
                        Log.e("Billing", "Null purchase data");
                    }
                    else if (data_signature == null)
                    {
                        Log.e("Billing", "Null purchase data signature");
                    }
                    else if (failed)
                    {
                        Log.e("Billing", "Failed to parse purchase data");
                    }
                    else
                    {
                        String verifyFailed = null;

                        // Same rule as restorePurchases: only "android.test." products skip
                        // signature checking.
                        if ((productId == null) || !productId.startsWith("android.test."))
                        {
                            verifyFailed = verifySignature(data_purchase, data_signature);
                        }

                        if (verifyFailed != null)
                        {
                            Log.e("Billing", "Purchase verification failed : " + verifyFailed);
                            
                        }
                        else
                        {
                            // Test products are not recorded in the purchase list
                            if ((productId == null) || !productId.startsWith("android.test."))
                            {
                                try
                                {
                                    // Parsed again to store the full purchase; updatePurchase only
                                    // records it once the purchase list has been queried.
                                    updatePurchase(new Purchase(data_purchase));
                                }
                                catch (JSONException e)
                                {
                                    Log.e("Billing", "Parse purchase error : " + e.toString());
                                }
                            }
                            
                            // The details lookup also sets the owned flag from the refreshed cache
                            // before the listener gets it.
                            SkuDetails skuDetails = getSkuDetail(productId);
                            if (skuDetails != null)
                            {
                                Log.i("Billing", "Purchase completed : " + productId);
                                
                                this.listener.onPurchased(skuDetails);
                            }
                            else
                            {
                                Log.e("Billing", "Purchase completed on unknown item : " + productId);
                            }
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    // RESULT_OK with a non-OK response code is logged as information, not as an
                    // error.
                    Log.i("Billing", "Purchase response : " + describeResponse(getResponseCode(data.getExtras())));
                }
                else
                {
                    // Any other activity result, such as a cancel, logs the response code from the
                    // extras.
                    Log.e("Billing", "Purchase failed : " + describeResponse(getResponseCode(data.getExtras())));
                }
            }
        }
    }

    /**
     * Launch a purchase flow
     * 
     * @param activity          The activity for start result do purchase
     * @param requestCode       The result request code
     * @param productId         The Product ID to buy
     * @param developerPayload  The developer's payload
     * @param useOwnedResult    Use item already owned result
     */
    public void launchPurchaseFlow(Activity activity, int requestCode, String productId, String developerPayload,
            boolean useOwnedResult)
    {
        // Calls made after dispose or before setup finishes only log an error; the listener is not
        // called.
        if (this.disposed)
        {
            Log.e("Billing", "Billing already destroyed");
        }
        else if (!this.setupDone)
        {
            Log.e("Billing", "Billing not setup");
        }
        else
        {
            try
            {
                // The developer payload is passed to the service with the request.
                Bundle myBuyIntentData = this.service.getBuyIntent(3, this.packageName, productId,
                        "inapp", developerPayload);

                if (!isResponseOk(myBuyIntentData))
                {
                    // With useOwnedResult set, response 7, which describeResponse names "Item
                    // already owned", is treated like a completed purchase and reported through
                    // onPurchased.
                    if (useOwnedResult && (getResponseCode(myBuyIntentData) == 7))
                    {
                        SkuDetails skuDetails = getSkuDetail(productId);
                        if (skuDetails != null)
                        {
                            Log.i("Billing", "Item already owned");
                            
                            this.listener.onPurchased(skuDetails);
                        }
                        else
                        {
                            Log.e("Billing", "Unknown sku : " + productId);
                        }
                    }
                    else
                    {
                        Log.e("Billing", "Purchase failed : " + describeResponse(getResponseCode(myBuyIntentData)));
                    }
                }
                else
                {
                    // The service returns the purchase screen as a PendingIntent under BUY_INTENT.
                    PendingIntent pendingIntent = (PendingIntent) myBuyIntentData.getParcelable("BUY_INTENT");
                    if (pendingIntent == null)
                    {
                        Log.e("Billing", "Failed to create pending buy intent");
                    }
                    else
                    {
                        // The purchase screen's result returns to the activity under requestCode,
                        // and the caller must pass it on to handleActivityResult.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0,
                                0, 0);
                    }
                }

            }
            catch (IntentSender.SendIntentException e)
            {
                Log.e("Billing", "Send intent purchase exception : " + e.toString());
            }
            catch (RemoteException e)
            {
                Log.e("Billing", "Remote purchase exception : " + e.toString());
            }
        }
    }

    /**
     * Start the billing helper setup process
     * 
     * @param context       The context for bind to the billing service
     */
    public void startSetup(Context context)
    {
        // Every branch calls onSetupFinished, so the caller always gets exactly one answer from
        // each startSetup call, except when the bound service later fails to connect.
        if (this.disposed)
        {
            Log.e("Billing", "Billing already destroyed");
            this.listener.onSetupFinished(false);
        }
        else
        {
            // A second call while binding is still in progress reports success at once, before the
            // service has confirmed billing support.
            if (this.setupStarted)
            {
                Log.e("Billing", "Billing already started");
                this.listener.onSetupFinished(true);
            }
            else
            {
                if (this.setupDone)
                {
                    Log.e("Billing", "Billing already setup");
                    this.listener.onSetupFinished(true);
                }
                else
                {
                    // A fresh setup drops any earlier purchase cache so it is queried again from
                    // the new service.
                    this.purchases = new LinkedList<Purchase>();
                    this.purchasesQueried = false;

                    this.setupStarted = true;
                    // The connection callbacks run after bindService returns and write the outer
                    // fields service and setupDone directly.
                    this.serviceConnection = new ServiceConnection()
                    {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder)
                        {
                            // A connection that arrives after dispose is ignored and the listener
                            // is not called.
                            if (!disposed)
                            {
                                service = IInAppBillingService.Stub.asInterface(binder);

                                try
                                {
                                    // Any non-zero answer means in-app billing is not supported,
                                    // so setup fails and setupDone stays false.
                                    int response = service.isBillingSupported(3, packageName, "inapp");

                                    if (response != 0)
                                    {
                                        Log.e("Billing", "Billing error checking for billing support");
                                        
                                        listener.onSetupFinished(false);

                                        return;
                                    }
                                    else
                                    {
                                        // Only this path makes the helper usable; the listener is
                                        // told after the try block.
                                        setupDone = true;
                                    }
                                }
                                catch (RemoteException e)
                                {
                                    Log.e("Billing", "Billing remote exception while setting up in-app billing : "
                                            + e.toString());

                                    listener.onSetupFinished(false);

                                    return;
                                }

                                Log.i("Billing", "Billing Setup");
                                
                                listener.onSetupFinished(true);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name)
                        {
                            // Clearing the service makes isSetupComplete false, which stops
                            // isPurchased from querying a lost connection.
                            service = null;
                        }
                    };

                    // The bind intent is limited to one package so no other app can answer it.
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");

                    // Checking first that a matching service exists lets setup fail at once with a
                    // listener call instead of waiting for a connection that never comes.
                    List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);

                    if ((list == null) || list.isEmpty())
                    {
                        Log.e("Billing", "Billing service unavailable on device.");

                        this.listener.onSetupFinished(false);
                    }
                    else
                    {
                        // The outcome is reported later from onServiceConnected.
                        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }
    }

    /**
     * Check if this billing is already setup and running
     * 
     * @return      Setup complete flag
     */
    public boolean isSetupComplete()
    {
        // Needs both the support check to have passed and a live service, since
        // onServiceDisconnected can clear the service after setup.
        return this.setupDone && (this.service != null);
    }

    /**
     * Destroy and dispose this billing helper
     * 
     * @param context       The context to unbind to the billing service
     */
    public void dispose(Context context)
    {
        Log.i("Billing", "Billing stopped");

        // Unbinds only when a connection was created, so dispose is allowed before startSetup.
        if (this.serviceConnection != null)
        {
            context.unbindService(this.serviceConnection);
        }

        // Clearing the key makes every later verifySignature call return "Missing license".
        this.licenseKey = null;
        this.setupStarted = false;
        this.setupDone = false;
        this.service = null;
        this.serviceConnection = null;
        // Once set, this flag is never cleared, so a disposed helper cannot be set up again.
        this.disposed = true;
    }

    /**
     * Check if a product ID is already purchased or not
     * 
     * @param productId     The product ID to check
     * @return              Purchased flag
     */
    public boolean isPurchased(String productId)
    {
        boolean purchased = false;

        // Returns false whenever setup is incomplete, rather than reporting from an old cache.
        if (isSetupComplete())
        {
            // The first call queries the service; later calls reuse the cached list, which
            // handleActivityResult keeps current through updatePurchase.
            if (restorePurchases())
            {
                for (Purchase purchase : this.purchases)
                {
                    // This match is case-sensitive, unlike the case-insensitive match in
                    // updatePurchase.
                    if (purchase.productId.equals(productId))
                    {
                        purchased = true;

                        break;
                    }
                }
            }
        }

        return purchased;
    }
}
