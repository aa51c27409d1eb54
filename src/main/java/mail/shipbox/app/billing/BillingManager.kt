package mail.shipbox.app.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import mail.shipbox.app.BuildConfig

/**
 * Play Billing for the one subscription the app sells ([BuildConfig.SUBSCRIPTION_PRODUCT_ID]).
 * It only hands purchase tokens on: whether a subscription counts is decided by the server
 * (BillingEntitlementClient), never here.
 */
class BillingManager(
    private val activity: Activity,
    private val listener: Listener,
) : PurchasesUpdatedListener, BillingClientStateListener {

    interface Listener {
        fun onProducts(products: List<ProductDetails>)
        fun onPurchaseToken(token: String, productId: String)
        fun onBillingError(message: String)
    }

    private val client: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun connect() {
        client.startConnection(this)
    }

    fun destroy() {
        client.endConnection()
    }

    fun launchSubscription(activity: Activity, productDetails: ProductDetails) {
        // A subscription purchase needs the token of one of its offers; the first is the base plan
        // the screen shows the price of.
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (offerToken == null) {
            error("Oferta de assinatura indisponível.")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build(),
                ),
            )
            .build()
        val result = client.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) failed(result)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            failed(result)
            return
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(BuildConfig.SUBSCRIPTION_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build(),
        ) { details, products ->
            if (details.responseCode == BillingClient.BillingResponseCode.OK) {
                activity.runOnUiThread { listener.onProducts(products) }
            } else {
                failed(details)
            }
        }
        // A subscription bought earlier (or on another device) is handed on again, so the server
        // can verify it as well.
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
        ) { owned, purchases ->
            if (owned.responseCode == BillingClient.BillingResponseCode.OK) deliver(purchases)
        }
    }

    override fun onBillingServiceDisconnected() {
        error("Conexão com o Google Play perdida.")
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> deliver(purchases.orEmpty())
            // Closing the purchase sheet is not an error.
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            else -> failed(result)
        }
    }

    private fun deliver(purchases: List<Purchase>) {
        // Pending purchases are not paid yet, so only completed ones go to verification.
        purchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { purchase ->
                val productId = purchase.products.firstOrNull() ?: BuildConfig.SUBSCRIPTION_PRODUCT_ID
                activity.runOnUiThread { listener.onPurchaseToken(purchase.purchaseToken, productId) }
            }
    }

    private fun failed(result: BillingResult) {
        error("Google Play Billing indisponível (código ${result.responseCode}).")
    }

    private fun error(message: String) {
        activity.runOnUiThread { listener.onBillingError(message) }
    }
}
