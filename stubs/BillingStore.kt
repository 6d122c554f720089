// Stands in for the app store's billing service: BillingClient.Builder.build() returns a client that
// connects at once, lists each product of its price table, owns nothing, and turns every payment
// down, so nothing is ever bought.
package com.jalvero.ipod.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.jalvero.ipod.utils.ProductsHelper
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class BillingStore : BillingClient() {
  private val main = Handler(Looper.getMainLooper())

  private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

  override fun startConnection(listener: BillingClientStateListener) {
    main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
  }

  override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
    val details = params.skusList.mapNotNull { sku ->
      PRICES[sku]?.let { cents ->
        SkuDetails(JSONObject().put("productId", sku).put("type", params.skuType).put("price", "$%d.%02d".format(cents / 100, cents % 100)).toString())
      }
    }
    main.post { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details) }
  }

  override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), emptyList())

  /**
   * Returns ERROR at once without showing a purchase screen, where the library's client opens the
   * store's payment flow.
   */
  override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = result(BillingResponseCode.ERROR)

  override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED))

  /**
   * These throw UnsupportedOperationException where the library's client answers; isReady, for
   * one, never reports true here.
   */
  override fun isReady() = throw UnsupportedOperationException()
  override fun getConnectionState() = throw UnsupportedOperationException()
  override fun endConnection() = throw UnsupportedOperationException()
  override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
  override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = throw UnsupportedOperationException()
  override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) =
    throw UnsupportedOperationException()
  override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
  override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) = throw UnsupportedOperationException()

  companion object {
    /** The store's price table: each product's price in US cents. */
    val PRICES = with(ProductsHelper) {
      mapOf(
        BACKGROUND_GREEN to 99, BACKGROUND_BLUE to 99, BACKGROUND_PINK to 99, BACKGROUND_PURPLE to 99,
        BACKGROUND_SILVER to 99, BACKGROUND_YELLOW to 99, WHEEL_RED to 99,
        WHEEL_TOUCH to 199, WHEEL_BUTTONS to 199, GAME_BRICK to 299,
      )
    }
  }
}

/** Makes every BillingClient.newBuilder(context)...build() return the store stand-in. */
@Implements(BillingClient.Builder::class)
class BillingClientBuilderShadow {
  /**
   * Ignores the context, listener and options given to the builder, so no purchase update ever
   * reaches the app's listener, unlike the library's client.
   */
  @Implementation
  fun build(): BillingClient = BillingStore()
}
