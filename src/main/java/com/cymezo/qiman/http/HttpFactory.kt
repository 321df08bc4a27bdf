/*
 * Wraps each HttpService endpoint in a function that takes the request body and three callbacks
 * and returns the Disposable of the running call. Every function calls the matching provider
 * method and subscribes to its Observable with subscribeOnNextConsumerAndErrorAndComplete, passing
 * cacheExecutor along with the item, error and completion callbacks. The order function alone
 * sends no body. Disposing the returned Disposable ends that subscription.
 */
package com.cymezo.qiman.http

import com.cymezo.ciweicuoti.http.cacheExecutor
import com.cymezo.ciweicuoti.http.subscribeOnNextConsumerAndErrorAndComplete
import com.cymezo.qiman.entity.BaseBean
import com.cymezo.qiman.entity.ImageResultBean
import com.cymezo.qiman.entity.MergeResultBean
import com.cymezo.qiman.entity.OrderBean
import com.cymezo.qiman.entity.PriceBean
import com.cymezo.qiman.entity.TempBean
import com.cymezo.qiman.entity.TransPhotoBean
import com.cymezo.qiman.entity.WeChatBack
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.RequestBody

/**
 * As a Kotlin object there is one shared instance, and provider below is set up once, on the first
 * use of any of its members.
 */
object HttpFactory {

    /**
     * Built from the HttpProvider singleton's Retrofit as it stands when HttpFactory is first
     * touched. A later setOutTime call rebuilds that Retrofit but does not change this service,
     * which keeps the timeouts and base URL it was created with. The base URL is read once, when
     * HttpProvider is first constructed.
     */
    val provider: HttpService = HttpProvider.getInstance().create(HttpService::class.java)

    /**
     * 漫画头像风格转换
     * **/
    fun qmImageResult(
        requestBody: RequestBody,
        consumer: Consumer<ImageResultBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.qmImageResult(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 漫画头像风格背景替换
     * **/
    fun qmImageMerge(
        requestBody: RequestBody,
        consumer: Consumer<MergeResultBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.qmImageMerge(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 获取价格
     * **/
    fun qmPrice(
        requestBody: RequestBody,
        consumer: Consumer<PriceBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.qmPrice(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 创建订单
     * **/
    fun createOrder(
        requestBody: RequestBody,
        consumer: Consumer<TempBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.createOrder(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 创建订单
     * **/
    fun createOrderWeChat(
        requestBody: RequestBody,
        consumer: Consumer<WeChatBack>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.createOrderWeChat(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 支付宝回调
     * **/
    fun alipayNotice(
        requestBody: RequestBody,
        consumer: Consumer<TempBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.alipayNotice(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 微信支付回调
     * **/
    fun weChatNotice(
        requestBody: RequestBody,
        consumer: Consumer<TempBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.weChatNotice(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 分享
     * **/
    fun share(
        requestBody: RequestBody,
        consumer: Consumer<TempBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.share(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 转换图片
     * **/
    fun transPhoto(
        requestBody: RequestBody,
        consumer: Consumer<TransPhotoBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.transPhoto(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 打点
     * **/
    fun buriedPoint(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.buriedPoint(requestBody).subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )

    /**
     * 我的订单
     * **/
    fun order(
        consumer: Consumer<OrderBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable = provider.order().subscribeOnNextConsumerAndErrorAndComplete(
        cacheExecutor,
        consumer,
        error,
        complete
    )
}
