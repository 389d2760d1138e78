/*
 * Runs the setup of one device in a fixed chain: an optional claiming exchange, then user mapping,
 * optional mesh data, optional box data, Wi-Fi provisioning, and finally cloud binding. Each step
 * sends data over the device's custom endpoints. Its success listener calls the next step, and a
 * failure reports a status through callback and ends the chain. provision() must run first because
 * every step reads params. Claiming fills csrData, dataCount and certificateData, user mapping
 * fills nodeId and secretKey, and one shared Timer and the closed flag bound the timeouts of the
 * later steps.
 */
package com.caldato.beixing.provision

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.lib.task.request.node.NodeAddMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeClaimInitiateTask
import com.espressif.rainmaker.lib.task.request.node.NodeClaimVerifyTask
import com.espressif.rainmaker.lib.task.result.node.NodeAddMappingResult
import com.google.protobuf.ByteString
import com.caldato.beixing.consts.Const
import com.caldato.beixing.web.iter.IJsApi
import org.json.JSONObject
import rainmaker.EspRmakerUserMapping
import rmaker_claim.EspRmakerClaim.RMakerClaimMsgType.TypeCmdClaimAbort
import rmaker_claim.EspRmakerClaim.RMakerClaimMsgType.TypeCmdClaimInit
import rmaker_claim.EspRmakerClaim.RMakerClaimMsgType.TypeCmdClaimStart
import rmaker_claim.EspRmakerClaim.RMakerClaimMsgType.TypeCmdClaimVerify
import rmaker_claim.EspRmakerClaim.RMakerClaimPayload
import rmaker_claim.EspRmakerClaim.RMakerClaimStatus
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * 激活配网流程.
 *
 * 第一步时设备配网
 * 第二步时设备绑定到当前用户账号
 *
 * @property jsApi 激活后的定制回调.
 */
class Provisioner(
        private val device: ESPDevice,
        private val jsApi: IJsApi
) {
    /**
     * Set only when the cloud_user_assoc reply reports Success, and read by
     * provisionBindUserAndNode; reading this lateinit property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nodeId: String
    /**
     * The UUID that was sent to the device in the mapping command; the cloud binding request later
     * sends this same value together with nodeId.
     */
    private lateinit var secretKey: String
    /**
     * Assigned in provision() before any step runs; every later step reads its fields.
     */
    private lateinit var params: ProvisionParams
    /**
     * Each status report is wrapped as JSON such as {"status": <code>, "deviceName": <name>} and
     * handed to jsApi; only the final bind result builds its own, larger JSON.
     */
    val callback: (Int) -> Unit = { status: Int ->
        val json = JSONObject()
                .put("status", status)
                .put("deviceName", device.deviceName)
        jsApi.provisionCallback(json.toString())
    }

    @Volatile
    private var closed = false

    /**
     * With this constant true, the claim path depends only on params.claiming.
     */
    private val claimingEnable = true // 设为 false 则禁用claiming配网

    /**
     * A single background Timer thread runs the timeout tasks of both sendCustomData and
     * provisioning().
     */
    private val timer = Timer("Provisioner")

    /**
     * After cancel() the shared Timer accepts no new tasks; a later Timer.schedule call throws
     * IllegalStateException, so the steps check closed before they schedule.
     */
    fun close() {
        closed = true
        timer.cancel()
    }

    fun provision(params: ProvisionParams) {
        // Stored first, since every step reached below reads params.
        this.params = params
        Log.d(TAG, "provision: 222222222")

        // claimingEnable 为 true 且 claiming 为 true 走claim流程
        if (claimingEnable && params.claiming) {
            Log.d(TAG, "provision: 1111111111")
            // Claiming still depends on the device advertising the "claim" capability, checked
            // inside.
            checkClaiming()
        } else {
            Log.d(TAG, "claimingEnable: disable")
            // Without claiming, the chain starts directly at user mapping.
            provisionGetNodeId()
        }
    }

    /**
     * claim流程 -》 判断是否需要claim
     *
     * 设备版本信息中 rmaker.cap 含有 "claim" 时需要claim
     */
    private fun checkClaiming() {
        Log.d(TAG, "checkClaiming()")

        // Expected to be JSON shaped like {"rmaker":{"cap":["claim", ...]}}, with cap being an
        // array of capability strings.
        val deviceVersionInfo = device.versionInfo

        Log.d(TAG, "checkClaiming: deviceVersionInfo: $deviceVersionInfo")

        val caps: ArrayList<String> = ArrayList()

        try {
            // The JSONObject constructor throws on null or malformed text, and the catch below
            // swallows that.
            val verJson = JSONObject(deviceVersionInfo)

            // optJSONObject and optJSONArray return null for absent keys, so a missing "rmaker" or
            // "cap" leaves caps empty without throwing.
            verJson.optJSONObject("rmaker")?.optJSONArray("cap")?.let { capabilityArray ->
                (0 until capabilityArray.length()).forEach { i ->
                    caps.add(capabilityArray.getString(i))
                }
            }


        } catch (e: Exception) {
            Log.w(TAG, "claim: Version info JSON not available")
        }

        Log.d(TAG, "checkClaiming: caps= $caps")

        // Missing or unparseable version info leaves caps empty, so claiming is skipped and the
        // flow goes on with the user mapping, as without claiming.
        if (caps.contains("claim")) { // 需要claim流程
            Log.d(TAG, "checkClaiming: need claim")

            // ①给设备发送 "rmaker_claim"  ②给云端发送设备信息

            sendClaimStartRequest() // ①

        } else {
            // ① 设备配网 ② 云端用户绑定设备
            provisionGetNodeId()
        }

    }

    /**
     * 给设备发送请求claim命令到  "rmaker_claim" endpoint.
     */
    private fun sendClaimStartRequest() {

        Log.d(TAG, "claiming()")

        // 给设备发送 "rmaker_claim"
        val claimPayload = rmaker_claim.EspRmakerClaim.PayloadBuf.newBuilder().build()
        // Start command with an empty buffer; the device answers with the information that the
        // cloud needs.
        val respPayload = RMakerClaimPayload.newBuilder().setMsg(TypeCmdClaimStart).setCmdPayload(claimPayload).build()

        // The protobuf bytes go to the claim endpoint, and the device's reply or transport error
        // arrives at this listener.
        device.sendDataToCustomEndPoint(CLAIM_ENDPOINT_NAME, respPayload.toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                Log.d(TAG, "claiming() onSuccess")

                try {
                    // parseFrom throws on bytes that are not a valid payload; the catch below
                    // turns that into StatusClaimingFailed.
                    val deviceData = RMakerClaimPayload.parseFrom(returnData)
                    val responsePayload = deviceData.respPayload
                    if (responsePayload.status == RMakerClaimStatus.Success) {
                        // Once close() has run, a successful reply ends the chain here without
                        // reporting anything.
                        if (closed) {
                            return
                        }

                        /**
                         * 将设备信息发给云端，云端返回的数据再发给设备的 rmaker_claim
                         */
                        val deviceInfo = responsePayload.buf.payload.toStringUtf8()
                        // The device info travels to the cloud, and the cloud's answer is
                        // forwarded back to the device in the next step.
                        sendDeviceInfoToCloud(deviceInfo)

                    } else {
                        // At this first stage a failure is reported directly, without the abort
                        // command that the later claim stages send.
                        Log.w(TAG, "claiming() send start onSuccess: status: " + responsePayload.status)
                        callback(Const.StatusClaimingFailed)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "claiming() send start onSuccess: error: ", e)
                    callback(Const.StatusClaimingFailed)
                }
            }

            override fun onFailure(e: Exception) {
                Log.w(TAG, "claiming() send start onFailure: ", e)
                callback(Const.StatusClaimingFailed)
            }
        })
    }

    /**
     * ①向云端发送设备数据并获取相应的 bodyText数据
     * ②将 bodyText数据　发送给"rmaker_claim"端点
     */
    private fun sendDeviceInfoToCloud(data: String) {

        Log.d(TAG, "sendDeviceInfoToCloud")

        val userToken = params.userToken

        /**
         * 向云端发送设备数据并获取相应的bodyText数据
         */
        val task = NodeClaimInitiateTask(userToken, data)
        // Blocks the thread that delivered the device reply, so the next device send starts only
        // after the cloud has answered.
        val result = task.execute() // 同步请求

        // close() may have run during the blocking request, so the flag is checked again after it.
        if (closed) { Log.d(TAG, "sendDeviceInfoToCloud: closed");return }

        if (result.isSuccess) {
            // A null body becomes an empty string and is then sent to the device as a zero-length
            // buffer.
            val bodyText = result.bodyText.orEmpty()
            this.sendClaimInitRequest(bodyText)//向"rmaker_claim"端点发送数据
        } else {

            Log.w(TAG, "sendDeviceInfoToCloud() send start onSuccess: NodeClaimInitiateTask: " + result.code)

            // The abort is sent first, and the failure status is reported only after the device
            // answers the abort.
            sendClaimAbortRequest {
                callback(Const.StatusClaimingFailed)
            }
        }
    }

    /**
     * 请求csr数据从　"rmaker_claim"端点.
     */
    private fun sendClaimInitRequest(data: String) {

        Log.d(TAG, "sendClaimInitRequest()")

        val dataBytes = ByteString.copyFromUtf8(data)
        // The whole cloud body goes in one buffer with offset 0 and totalLen equal to its UTF-8
        // byte count; for example, a 1500-byte body gives offset 0 and totalLen 1500.
        val dataBuf = rmaker_claim.EspRmakerClaim.PayloadBuf.newBuilder().setOffset(0).setTotalLen(dataBytes.size()).setPayload(dataBytes).build()
        val respPayload = RMakerClaimPayload.newBuilder().setMsg(TypeCmdClaimInit).setCmdPayload(dataBuf).build()

        /**
         * 将 bodyText数据　发送给"rmaker_claim"端点
         */
        device.sendDataToCustomEndPoint(CLAIM_ENDPOINT_NAME, respPayload.toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                Log.d(TAG, "sendClaimInitRequest() onSuccess")
                // The device answers the init command with the first CSR chunk, which enters the
                // same parser used for the follow-up chunks.
                getCSRFromDevice(returnData) // 从 "rmaker_claim"端点 获取 csr 数据
            }

            override fun onFailure(e: Exception) {
                Log.w(TAG, "sendClaimInitRequest onFailure: ", e)
                sendClaimAbortRequest {
                    callback(Const.StatusClaimingFailed)
                }
            }
        })
    }

    /**
     * 解析 "rmaker_claim" 返回的 csr 数据，数据未接收完时继续请求.
     */
    private fun getCSRFromDevice(responseData: ByteArray) {
        Log.d(TAG, "getCSRFromDevice()")

        try {
            val dataIn = RMakerClaimPayload.parseFrom(responseData)
            val responsePayload = dataIn.respPayload

            if (responsePayload.status == RMakerClaimStatus.Success) {
                val csrStr = responsePayload.buf.payload.toStringUtf8()
                val offset = responsePayload.buf.offset
                val totalLength = responsePayload.buf.totalLen

                // Offset 0 marks the first chunk: the buffer is reset and that chunk's length
                // becomes dataCount, which later sets the certificate chunk size. For example, a
                // first chunk of 200 chars gives dataCount 200.
                if (offset == 0) {
                    dataCount = csrStr.length
                    csrData = StringBuilder()
                }
                csrData.append(csrStr)

                // The accumulated char count is compared with totalLen. With totalLen 900 and
                // chunks of 200, 200, 200, 200 and 100, it completes after the fifth chunk. The
                // two units match only for ASCII text.
                if (csrData.length >= totalLength) { // 如果csr数据已经全部接收完成
                    sendCSRToApi(csrData.toString())  // 将csr数据发送给云端
                } else {
                    // Each reply to the follow-up request comes back into this method, so the
                    // exchange loops until the data is complete or a failure aborts it.
                    requestCSRData() // 没有接收完继续请求csr数据
                }

            } else {
                Log.w(TAG, "getCSRFromDevice: response status: " + responsePayload.status)

                // A non-Success status aborts the claim on the device before the failure is
                // reported.
                sendClaimAbortRequest {
                    callback(Const.StatusClaimingFailed)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getCSRFromDevice: exception: ", e)

            // Parse errors, including those from a truncated reply, take the same abort path.
            sendClaimAbortRequest {
                callback(Const.StatusClaimingFailed)
            }
        }

    }

    /**
     * 继续向 "rmaker_claim" 请求剩余的 csr（证书签名请求）数据.
     */
    private fun requestCSRData() {
        Log.d(TAG, "requestCSRData()")

        // The loop stops silently once closed is set.
        if (closed) { Log.d(TAG, "requestCSRData: closed"); return }

        val payloadBuf = rmaker_claim.EspRmakerClaim.PayloadBuf.newBuilder().build()
        // This uses the same init message type as the first request, but with an empty buffer; the
        // reply is parsed by getCSRFromDevice like the first chunk.
        val respPayload = RMakerClaimPayload.newBuilder().setMsg(TypeCmdClaimInit).setCmdPayload(payloadBuf).build()

        device.sendDataToCustomEndPoint(CLAIM_ENDPOINT_NAME, respPayload.toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                getCSRFromDevice(returnData)
            }

            override fun onFailure(e: Exception) {
                Log.w(TAG, "requestCSRData onFailure: ", e)
                sendClaimAbortRequest {
                    callback(Const.StatusClaimingFailed)
                }
            }
        })
    }

    /**
     * 将csr数据同步发送到云端，然后将云端返回的证书数据发给设备
     */
    private fun sendCSRToApi(data: String) {
        Log.d(TAG, "sendCSRToApi()")

        // A CSR that completes after close() is never sent to the cloud.
        if (closed) { Log.d(TAG, "sendCSRToApi: closed");return }

        val userToken = params.userToken
        val task = NodeClaimVerifyTask(userToken, data)

        // A synchronous cloud call, like the one in sendDeviceInfoToCloud, that runs on the device
        // listener's thread.
        val result = task.execute()

        if (result.isSuccess) {
            Log.d(TAG, "sendCSRToApi: NodeClaimVerifyTask success")

            // Checked again because close() may have run while the request was blocking.
            if (closed) { return }

            val certData = result.bodyText.orEmpty()

            // Kept in a field because each recursive sendCertificateToDevice call slices this
            // string by offset.
            this.certificateData = certData // 从云端返回的证书数据

            sendCertificateToDevice(0) // 将云端返回的证书数据发给设备
        } else {
            Log.w(TAG, "sendCSRToApi: failed: " + result.code)

            sendClaimAbortRequest {
                callback(Const.StatusClaimingFailed)
            }
        }
    }

    /**
     * The whole certificate text from the cloud; chunk offsets and totalLen are counted in its
     * chars.
     */
    private var certificateData: String = ""
    /**
     * The length of the first CSR chunk, reused as the size of each certificate chunk.
     */
    private var dataCount: Int = 0
    /**
     * Accumulates the CSR chunks; it is reset whenever a chunk with offset 0 arrives.
     */
    private var csrData = StringBuilder()

    /**
     *  将云端返回的证书数据分段发到设备 claim 端点，每段长度与设备首段 csr 数据长度相同
     */
    private fun sendCertificateToDevice(offset: Int) {
        Log.d(TAG, "sendCertificateToDevice()")

        // A chunk is never sent after close().
        if (closed) { Log.d(TAG, "sendCertificateToDevice: closed"); return }

        val certData = try {

            // With a 450-char certificate and dataCount 200, offset 0 sends [0,200), offset 200
            // sends [200,400), and offset 400 gets end 600, which is clipped to [400,450).
            val end = offset + dataCount

            if (end > certificateData.length) {
                certificateData.substring(offset, certificateData.length)
            } else {
                certificateData.substring(offset, end)
            }
        } catch (e: Exception) {
            // substring throws when offset lies past the text; this path reports failure without
            // sending an abort.
            Log.w(TAG, "sendCertificateToDevice: exception", e)
            callback(Const.StatusClaimingFailed)
            return
        }

        val data = ByteString.copyFromUtf8(certData)
        // totalLen is the full certificate length on every chunk, so the device can tell when the
        // last one has arrived.
        val payloadBuf = rmaker_claim.EspRmakerClaim.PayloadBuf.newBuilder().setOffset(offset).setTotalLen(certificateData.length).setPayload(data).build()
        val respPayload = RMakerClaimPayload.newBuilder().setMsg(TypeCmdClaimVerify).setCmdPayload(payloadBuf).build()

        device.sendDataToCustomEndPoint(CLAIM_ENDPOINT_NAME, respPayload.toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                Log.d(TAG, "sendCertificateToDevice onSuccess")

                // Following the 450-char example, the reply to the chunk at 400 gives nextOffset
                // 600, which is at least 450, so claiming ends there.
                val nextOffset = offset + dataCount

                if (nextOffset >= certificateData.length) { /** 证书数据已经发送结束 */
                    // Claim success is reported before user mapping starts, so the caller sees
                    // both statuses in order.
                    callback(Const.StatusClaimingSuccess)
                    provisionGetNodeId() // 设备claim流程的下一步

                } else { /** 继续发送证书数据 */
                    sendCertificateToDevice(nextOffset)
                }
            }

            override fun onFailure(e: Exception) {
                Log.w(TAG, "sendCertificateToDevice onFailure: ", e)
                // A rejected chunk aborts the claim, and the failure is reported after the abort
                // reply.
                sendClaimAbortRequest {
                    callback(Const.StatusClaimingFailed)
                }
            }
        })
    }

    /**
     * claim流程中发生错误时发送终止命令到"rmaker_claim"端点
     */
    private fun sendClaimAbortRequest(endAction: () -> Unit) {

        val payloadBuf = rmaker_claim.EspRmakerClaim.PayloadBuf.newBuilder().build()
        // The abort carries an empty buffer; only the message type matters to the device.
        val respPayload = RMakerClaimPayload.newBuilder().setMsg(TypeCmdClaimAbort).setCmdPayload(payloadBuf).build()

        device.sendDataToCustomEndPoint(CLAIM_ENDPOINT_NAME, respPayload.toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                // endAction runs on either outcome, so the failure status is still reported if the
                // abort itself fails.
                endAction()
            }

            override fun onFailure(e: Exception) {
                // Same action as on success; an abort error is not reported separately.
                endAction()
            }
        })
    }

    /**
     * 封装配网新的三个过程
     *
     */
    private fun sendCustomData(
            endPoint: String, //通道
            data: ByteArray, //数据
            successMessageCode: Int,
            failureMessageCode: Int,
            nextStep: () -> Unit,
            parseResponse: (ByteArray) -> Boolean//解析设备返回的data进行逻辑判断返回同步变量
    ) {

        // Unless a reply cancels it within TIMEOUT (10 s), this task disconnects the device and
        // reports failureMessageCode on the Timer thread.
        val timerTask = object : TimerTask() {
            override fun run() {
                device.disconnectDevice()
                Log.d(TAG, "Timeout")
                callback(failureMessageCode)
            }
        }

        // After close() the Timer takes no tasks, so a step that a late reply reaches ends here.
        if (closed) return
        // Scheduled before the send, so the timeout also covers a device that never answers.
        timer.schedule(timerTask, TIMEOUT) // 启动定时任务
        device.sendDataToCustomEndPoint(endPoint, data, object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                // The timeout is cancelled before parsing, so a slow parse cannot trigger the
                // disconnect.
                timerTask.cancel() // 停止定时任务

                try {
                    // Only a true result reports success and advances the chain; false, or an
                    // exception thrown while parsing, reports failureMessageCode and the chain
                    // stops.
                    if (parseResponse(returnData)) { /** 解析设备返回的data进行逻辑判断返回同步变量 */
                        callback(successMessageCode)
                        nextStep()
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                callback(failureMessageCode)
            }

            override fun onFailure(e: Exception) {
                timerTask.cancel()
                e.printStackTrace()
                // A transport error also ends the chain with the failure code.
                callback(failureMessageCode)
            }
        })
    }

    /** 发送CmdSetUserMapping到endpoint cloud_user_assoc */
    private fun provisionGetNodeId() {
        Log.d(TAG, "provisionGetNodeId()")

        val nextStep = {
            checkMesh()
        }

        // A fresh random key is made on each call; it stays local until the device confirms it and
        // is then copied to the field.
        val secretKey = UUID.randomUUID().toString()
        val userMapping = EspRmakerUserMapping.CmdSetUserMapping.newBuilder()
                .setUserID(params.userId)
                .setSecretKey(secretKey)
                .build()
        val payload = EspRmakerUserMapping.RMakerConfigPayload.newBuilder()
                .setMsg(EspRmakerUserMapping.RMakerConfigMsgType.TypeCmdSetUserMapping)
                .setCmdSetUserMapping(userMapping)
                .build()

        Log.d(TAG, "schedule cloud_user_assoc in 300ms")

        // Posted to the main looper after 300 ms, so the timer scheduling and the send in
        // sendCustomData run on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            sendCustomData(CLOUD_ASSOC_ENDPOINT_NAME, payload.toByteArray(),
                    Const.StatusGotNodeId,
                    Const.StatusGetNodeIdFailed,
                    nextStep) { returnData ->
                val resp = EspRmakerUserMapping.RMakerConfigPayload.parseFrom(returnData).respSetUserMapping
                Log.d(TAG, "response: $resp")
                if (resp.status == EspRmakerUserMapping.RMakerConfigStatus.Success) {
                    // nodeId and secretKey are stored only on Success, so the bind step never
                    // pairs a node ID with a key the device rejected.
                    this.nodeId = resp.nodeId//从设备订阅的返回信息
                    this.secretKey = secretKey
                    true//返回成功
                } else false//返回失败
            }
        }, 300L)

    }

    /** 发送Mesh组网信息到endpoint "rainmaker-litemesh" */
    private fun checkMesh() {
        Log.d(TAG, "checkMesh()")

        val nextStep = {
            checkEspBox()
        }

        // Without a meshId, the box step follows directly and no mesh status is reported.
        if (params.meshId == null) {
            nextStep()
            return
        }
        Log.d(TAG, "checkMesh: Send mesh data")
        // JSONObject.put with a null value stores no entry, so any of these values that is null
        // leaves its key out.
        val data = JSONObject().apply {
            put("meshId", params.meshId)
            put("password", params.passwordSA)
            put("ssid", params.ssidSA)
            put("random", params.random)
        }.toString().toByteArray(Charsets.UTF_8)
        // The parser always returns true, so any reply counts as success; only a transport error
        // or the timeout fails this step.
        sendCustomData(Const.HandlerRmLitemesh, data,
                Const.StatusMeshSent,
                Const.StatusMeshSentFailed, nextStep) { returnData ->
            Log.d(TAG, "Sent mesh onSuccess: ${returnData.toString(Charsets.UTF_8)}")
            true
        }
    }

    /**
     * espbox 特殊用户
     */
    private fun checkEspBox() {
        Log.d(TAG, "checkEspBox: ")

        val nextStep = {
            provisioning()
        }

        // Non-box setups go straight to Wi-Fi provisioning.
        if (!params.isBox) { nextStep(); return }

        Log.d(TAG, "checkEspBox: send box data")

        val data = JSONObject()
                .put("user_name", params.userName)
                .put("refreshtoken", params.refreshToken)
                .toString()
                .toByteArray(Charsets.UTF_8)

        // This step reuses the mesh status codes, so its reports look the same as the mesh step's
        // to the caller.
        sendCustomData(Const.HandlerUserToken, data,
                Const.StatusMeshSent,
                Const.StatusMeshSentFailed, nextStep) { returnData ->
            Log.d(TAG, "Sent mesh onSuccess: ${returnData.toString(Charsets.UTF_8)}")
            true
        }

    }

    /** 将WIFI凭据发送到设备，超时未成功则断开设备连接。 */
    private fun provisioning() {
        Log.d(TAG, "provisioning()")

        // Inside the listener, timerTask.cancel() cancels only this TimerTask, while the shared
        // Timer keeps running.
        val timerTask = object : TimerTask() {
            override fun run() {
                device.disconnectDevice() // 断开设备连接
                Log.d(TAG, "onProvisioningTimerFailed: Timeout")
                callback(Const.StatusProvisioningFailed)
            }
        }
        // After close() no Wi-Fi credentials are sent, and no status is reported.
        if (closed) return
        // Provisioning gets PROVISION_TIMEOUT (30 s), three times the step timeout, as a single
        // budget for all of its stages.
        timer.schedule(timerTask, PROVISION_TIMEOUT) // 设置定时器

        Log.d(TAG, "provision: 33333333333")
        // The listener receives progress and end events in turn; only the end events cancel the
        // timeout.
        device.provision(params.ssid, params.password, object : ProvisionListener {

            override fun createSessionFailed(e: Exception) {
                Log.d(TAG, "createSessionFailed: ")
                timerTask.cancel()
                callback(Const.StatusCreateSessionFailed)
            }

            override fun wifiConfigSent() {
                Log.d(TAG, "wifiConfigSent: ")
                // An intermediate stage: the timer keeps running, so the 30 s budget still
                // applies.
                callback(Const.StatusWifiConfigSent)
            }

            override fun wifiConfigFailed(e: Exception) {
                Log.d(TAG, "wifiConfigFailed: ")
                timerTask.cancel()
                callback(Const.StatusWifiConfigFailed)
            }

            override fun wifiConfigApplied() {
                Log.d(TAG, "wifiConfigApplied: ")
                // Also intermediate; success or failure comes from a later listener event.
                callback(Const.StatusWifiConfigApplied)
            }

            override fun wifiConfigApplyFailed(e: Exception) {
                Log.d(TAG, "wifiConfigApplyFailed: ")
                timerTask.cancel()
                callback(Const.StatusWifiConfigApplyFailed)
            }

            override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason) {
                Log.d(TAG, "provisioningFailedFromDevice: ")
                timerTask.cancel()
                // The when expression covers all four reasons, each mapped to its own status code.
                callback(when (failureReason) {
                    ESPConstants.ProvisionFailureReason.AUTH_FAILED -> Const.StatusProvisioningAuthFailed
                    ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND -> Const.StatusProvisioningNetworkNotFound
                    ESPConstants.ProvisionFailureReason.DEVICE_DISCONNECTED -> Const.StatusProvisioningDeviceDisconnected
                    ESPConstants.ProvisionFailureReason.UNKNOWN-> Const.StatusProvisioningUnknown
                })
            }

            override fun deviceProvisioningSuccess() {
                Log.d(TAG, "deviceProvisioningSuccess: ")
                timerTask.cancel()
                // Provisioning success is reported before binding starts, so the caller can update
                // before the waits below.
                callback(Const.StatusDeviceProvisioningSuccess)
                // Runs on the listener's thread and sleeps there, for up to about half a minute
                // across the retries.
                provisionBindUserAndNode()//云端绑定用户和设备
            }

            override fun onProvisioningFailed(e: Exception) {
                Log.d(TAG, "onProvisioningFailed: ")
                timerTask.cancel()
                callback(Const.StatusProvisioningFailed)
            }
        })
    }

    /**
     * 请求云端将node绑定到当前用户，失败时重试
     */
    private fun provisionBindUserAndNode() {
        Log.d(TAG, "provisionBindUserAndNode: transport type = ${device.transportType}")
        // The wait before the first request depends on transport: 300 ms for BLE, 5000 ms for
        // SoftAP, and 1000 ms for any other transport.
        val msBeforeRequest = when (device.transportType) {
            ESPConstants.TransportType.TRANSPORT_BLE -> 300L
            ESPConstants.TransportType.TRANSPORT_SOFTAP -> {
                // For SoftAP the device connection is closed first, and then the longest wait
                // follows.
                device.disconnectDevice()
                5000L
            }
            else -> 1000L

        }

        try {
            Thread.sleep(msBeforeRequest)
        } catch (e: Exception) {
            // If the sleep is interrupted, the method returns without sending any bind result.
            return
        }
        (1..MAX_RETRY_TIMES).forEach { i ->
            val task = NodeAddMappingTask(params.userToken, nodeId, secretKey)
            // No answer at all (the phone may still be joining a network) is null here, a failed
            // try like a refusal.
            val result = runCatching { EspRainMakerApis.execute(task) as NodeAddMappingResult }.getOrNull()
            // The cloud body is embedded as a JSON object when present; with no result, body and
            // code stay null in the report.
            val bodyJson = result?.bodyText?.let { JSONObject(it) }
            val respJson = JSONObject()
            // 2300 means the node was bound to the user; 1300 means binding failed, with the HTTP
            // code and body attached when the cloud answered.
            respJson.put("status", if (result?.isSuccess == true) Const.StatusBound else Const.StatusBindFailed)
            respJson.put("code", result?.code)
            respJson.put("body", bodyJson)
            respJson.put("nodeId", nodeId)
            respJson.put("deviceName", device.deviceName)
            Log.d(TAG, "provisionStep3 try: respJson=$respJson")
            // Only the first success is reported, and it ends the loop at once.
            if (result?.isSuccess == true) {
                jsApi.provisionCallback(respJson.toString())
                return
            } else {
                // At most seven tries with five seconds between them: after the initial wait, up
                // to 30 s of retry waits.
                if (i < MAX_RETRY_TIMES) {
                    try {
                        Thread.sleep(MS_BEFORE_RETRY)
                    } catch (e: Exception) {
                        return
                    }
                } else {
                    // Only the last failed try is reported, so this method sends at most one bind
                    // result.
                    jsApi.provisionCallback(respJson.toString())
                    return
                }
            }
        }
    }

    companion object {
        private const val TAG = "Provisioner"
        private const val CLAIM_ENDPOINT_NAME = "rmaker_claim"
        private const val CLOUD_ASSOC_ENDPOINT_NAME = "cloud_user_assoc"
        /**
         * Step timeout in milliseconds for each sendCustomData exchange.
         */
        private const val TIMEOUT = 10000L
        /**
         * Single budget in milliseconds for the whole Wi-Fi provisioning stage.
         */
        private const val PROVISION_TIMEOUT = 30000L
        /**
         * Total number of bind tries, counting the first one.
         */
        private const val MAX_RETRY_TIMES = 7
        /**
         * Pause in milliseconds between failed bind tries.
         */
        private const val MS_BEFORE_RETRY = 5000L
    }

}
