/*
 * Shows a subscription offer, starts the purchase flow and reports the verification result.
 * onCreate wires the buttons, then creates and connects a BillingManager with this activity as its
 * listener, which calls back onProducts, onPurchaseToken or onBillingError. The product field is
 * set in onProducts and supplies the price label and the start button's enabled state. Each
 * purchase token is checked by BillingEntitlementClient off the main thread before the status text
 * changes.
 */
package mail.shipbox.app.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.billing.BillingEntitlementClient
import mail.shipbox.app.billing.BillingManager

class SubscriptionActivity : AppCompatActivity(), BillingManager.Listener {

    private lateinit var billing: BillingManager
    private var product: ProductDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        SafeArea.apply(this)
        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnStartTrial).setOnClickListener {
            // Does nothing while no product has been loaded.
            product?.let { billing.launchSubscription(this, it) }
        }
        billing = BillingManager(this, this)
        billing.connect()
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is torn down.
        billing.destroy()
        super.onDestroy()
    }

    override fun onProducts(products: List<ProductDetails>) {
        product = products.firstOrNull()
        // Uses the last pricing phase of the first offer: with phases priced "Free" then "$4.99",
        // the label shows "$4.99" through subscription_price. Any missing step or a blank price
        // falls back to the loading text.
        findViewById<TextView>(R.id.subscriptionPrice).text =
            product
                ?.subscriptionOfferDetails
                ?.firstOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                .orEmpty()
                .lastOrNull()
                ?.formattedPrice
                ?.takeIf { it.isNotBlank() }
                ?.let { getString(R.string.subscription_price, it) }
                ?: getString(R.string.subscription_loading)
        // An empty product list leaves the button disabled.
        findViewById<MaterialButton>(R.id.btnStartTrial).isEnabled = product != null
    }

    override fun onPurchaseToken(token: String, productId: String) {
        findViewById<TextView>(R.id.subscriptionStatus).setText(R.string.subscription_verifying)
        // Verification runs on IO, and runCatching returns either the result or the thrown error
        // to Main, so the TextView is only touched on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // Only a state of "active" shows the active text. Every other state shows the
                    // pending text.
                    BillingEntitlementClient(this@SubscriptionActivity).verify(token, productId)
                }
            }.onSuccess { result ->
                findViewById<TextView>(R.id.subscriptionStatus).text =
                    if (result.state == "active") getString(R.string.subscription_active)
                    else getString(R.string.subscription_pending)
            }.onFailure {
                findViewById<TextView>(R.id.subscriptionStatus).setText(R.string.subscription_verify_failed)
            }
        }
    }

    override fun onBillingError(message: String) {
        findViewById<TextView>(R.id.subscriptionStatus).text = message
    }
}
