/*
 * Runs the screen's network calls (image upload, image merge, price, order, share and event
 * logging) through HttpFactory, sending multipart or Gson-built JSON bodies. Results go into
 * LiveData fields or to listener callbacks. Upload and merge put a new LiveData in place before
 * each request, so callers must read the field after calling. The subscriptions from upload, merge
 * and share are kept in compositeDisposable. isNewUser comes from the price response, and only
 * false is written to the "isFirstUse" preference, which a successful share also sets to false.
 */
package com.cymezo.qiman

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.cymezo.qiman.entity.BaseMessage
import com.cymezo.qiman.entity.ImageResultBean
import com.cymezo.qiman.entity.MergeResultBean
import com.cymezo.qiman.entity.OrderBean
import com.cymezo.qiman.entity.PriceBean
import com.cymezo.qiman.entity.TempBean
import com.cymezo.qiman.http.HttpFactory
import com.cymezo.qiman.http.SPUtils
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.imp.UShareInterface
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.async
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class MainViewModel : ViewModel() {


    /**
     * Collects the handles that HttpFactory returns for upload, merge and share requests.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Set synchronously on success before isImageResultBool is posted true, so an observer of that
     * flag can already read it.
     */
    val imageResult = MutableLiveData<ImageResultBean>()
    var isImageResultBool = MutableLiveData<BaseMessage>()
    var imageMergeResult = MutableLiveData<MergeResultBean>()
    var isNewUser = false
    /**
     * Holds the data map of a price response that had code 200 and non-null data.
     */
    val priceResult = MutableLiveData<Map<String, Any>>()
    var orderBean = MutableLiveData<OrderBean>()
    /**
     * Callers fill this before shareSuccess, which serializes it unchanged as the JSON body.
     */
    var shareData = hashMapOf<String, String>()

    fun upLoadImage(file: File) {
        // Each upload gets a fresh LiveData, so the loading screen, which observes after this
        // call, sees this upload's result however soon it arrives, and no earlier one.
        isImageResultBool = MutableLiveData()
        val bodyBuilder = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
        }.addFormDataPart(
            "file",
            file.name,
            file.asRequestBody("image/*".toMediaTypeOrNull())
        )
        val requestBody = bodyBuilder.build()

        compositeDisposable.add(
            HttpFactory.qmImageResult(requestBody, { it: ImageResultBean? ->
                if (it?.code == 200 && it.data.isEmpty().not()) {
                    imageResult.value = it
                    isImageResultBool.postValue(BaseMessage(true))
                } else
                    isImageResultBool.postValue(BaseMessage(false, it!!.message!!))

            }, {
                Log.e("error", it.message.toString())
                // Transport errors post false with a fixed message instead of the server's.
                isImageResultBool.postValue(BaseMessage(false, "连接超时！"))
            }, {
            })
        )
    }

    /**
     * Sends {"order_id": orderId, "file": array}, and orderId defaults to an empty string.
     */
    fun imageMerge(orderId: String = "", array: List<Map<String, String?>>) {
        val map = HashMap<String, Any>()
        map["order_id"] = orderId
        map["file"] = array

        val requestBody = Gson().toJson(map)
            .toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

        Log.e("lifecycleScope", "2")
        // A fresh LiveData for each merge, as upload does with isImageResultBool: the saved screen
        // opened for it sees its result however soon it arrives. The result goes to this one only,
        // and SavedFragment swaps in another when it closes, so no later saved screen shows it.
        imageMergeResult = MutableLiveData()
        // The local keeps the callback posting to this request's LiveData even if a later merge
        // replaces imageMergeResult first.
        val result = imageMergeResult
        compositeDisposable.add(
            HttpFactory.qmImageMerge(requestBody, {
                // Non-200 responses post nothing and are reported as a failed merge.
                if (it.code == 200) {
                    Log.e("lifecycleScope", "3")
                    result.postValue(it)
                } else ToastUtils.showShort("图片生成失败！")

            }, {
                Log.e("error", it.message.toString())
                ToastUtils.showShort("图片生成失败！")
            }, {
            })
        )
    }

    fun loadPrice() {
        val map = HashMap<String, Any>()
        // The request body is {"type": "安卓"}.
        map["type"] = "安卓"

        val requestBody = Gson().toJson(map)
            .toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

        HttpFactory.qmPrice(requestBody, {
            if (it.code == 200 && it.data != null) {
                // Expects data["new_user"] to be a Boolean. A missing or non-Boolean value fails
                // the cast.
                isNewUser = it.data["new_user"] as Boolean
                // Only false is stored, and true leaves any earlier preference value in place.
                if (!isNewUser)
                    SPUtils.getInstance().put("isFirstUse", isNewUser)
                Log.e("price", it.toString())
                priceResult.postValue(it.data)
            }
        }, {
            Log.e("asdasdasd", it.message.toString())

        }, {

        })
    }

    /**
     * The Deferred wraps whatever HttpFactory.order returns. The order itself reaches observers
     * only through orderBean, and only on code 200.
     */
    fun getOrderAsync() = viewModelScope.async {
        HttpFactory.order({
            if (it.code == 200) {
                orderBean.postValue(it)
            }
        }, {

        }, {


        })
    }

    /**
     * On code 200, marks the user as no longer first-use and hands data["result"] to the listener
     * as a string, so a null result arrives as "null". Other codes and transport errors both call
     * shareError.
     */
    fun shareSuccess(shareListner: UShareInterface? = null) {
        val requestBody = Gson().toJson(shareData)
            .toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

        compositeDisposable.add(
            HttpFactory.share(requestBody, {
                Log.e("temp bean", it.toString())
                if (it.code != null && it.code == 200) {
                    SPUtils.getInstance().put("isFirstUse", false)
                    shareListner?.shareSuccess(it.data["result"].toString())
                } else {
                    shareListner?.shareError()
                }

            }, {
                shareListner?.shareError()
            }, {
            })
        )
    }

    /**
     * Sends {"interface": inf, "operation": operation, "content": content}. All three callbacks
     * are empty, so the outcome is ignored.
     */
    fun buriedPointAsync(inf: String, operation: Any, content: Any) =
        viewModelScope.async {
            val map = HashMap<String, Any>()
            map["interface"] = inf
            map["operation"] = operation
            map["content"] = content
            val requestBody = Gson().toJson(map)
                .toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

            HttpFactory.buriedPoint(requestBody, {

            }, {


            }, {


            })
        }
}
