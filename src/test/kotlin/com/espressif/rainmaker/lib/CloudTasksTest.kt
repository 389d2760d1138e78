/*
 * Runs the library's user and node tasks through EspRainMakerApis.execute against a CloudStandIn
 * HTTP server. The server is started once for the class, with bob's password set, and stopped
 * after all tests. Several tests first log in to get an access token and pass it to the later
 * tasks. The tests check both the typed results and raw fields read by name from RainMakerResult.
 */
package com.espressif.rainmaker.lib

import com.espressif.rainmaker.lib.model.node.param.NodeParam
import com.espressif.rainmaker.lib.task.request.node.NodeAddMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeCreateGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetAssociatedTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetStateTask
import com.espressif.rainmaker.lib.task.request.node.NodeUpdateGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeUpdateStateTask
import com.espressif.rainmaker.lib.task.request.user.UserExtendSessionTask
import com.espressif.rainmaker.lib.task.request.user.UserFetchesDetailsTask
import com.espressif.rainmaker.lib.task.request.user.UserLoginTask
import com.espressif.rainmaker.lib.task.request.user.UserUpdateNameTask
import com.espressif.rainmaker.lib.task.request.user.oauth.UserOAuthTokenTask
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.espressif.rainmaker.lib.task.result.node.NodeAddMappingResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetAssociatedResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetStateResult
import com.espressif.rainmaker.lib.task.result.user.UserExtendSessionResult
import com.espressif.rainmaker.lib.task.result.user.UserFetchesDetailsResult
import com.espressif.rainmaker.lib.task.result.user.UserLoginResult
import com.espressif.rainmaker.lib.task.result.user.UserOAuthTokenResult
import com.espressif.rainmaker.lib.task.result.user.UserUpdateNameResult
import com.espressif.rainmaker.stub.CloudStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder

class CloudTasksTest {
    companion object {
        private lateinit var cloud: CloudStandIn

        @BeforeClass @JvmStatic
        fun startCloud() {
            cloud = CloudStandIn().start()
            cloud.addUser("bob@home.test", "secret")
        }

        @AfterClass @JvmStatic
        fun stopCloud() = cloud.stop()
    }

    /**
     * Needed because refusedConnectionThrowsIOException leaves the library pointed at a closed
     * port, while the companion's server is shared by all tests.
     */
    @Before
    fun init() = EspRainMakerApis.init(cloud.baseUrl)

    /**
     * Tests call this with different user names, and the single() checks below rely on seeing only
     * that user's nodes and groups.
     */
    private fun login(user: String): String =
        EspRainMakerApis.execute<UserLoginResult>(UserLoginTask(user, "pw")).accessToken!!

    @Test
    fun loginThenExtendSessionAndFetchDetailsWithTheToken() {
        val login = EspRainMakerApis.execute<UserLoginResult>(UserLoginTask("ann@home.test", "pw"))
        assertTrue(login.isSuccess)
        val extended = EspRainMakerApis.execute<UserExtendSessionResult>(
            UserExtendSessionTask("", "ann@home.test", login.refreshToken!!)
        )
        val token = extended.accessToken!!
        // Typed as the base class and then checked with is, so execute must give back the task's
        // own result subclass.
        val renamed: RainMakerResult = EspRainMakerApis.execute(UserUpdateNameTask(token, "Ann"))
        assertTrue(renamed is UserUpdateNameResult)
        val details = EspRainMakerApis.execute<UserFetchesDetailsResult>(UserFetchesDetailsTask(token))
        assertEquals("ann@home.test", details.userName)
        // The name set through UserUpdateNameTask shows in the fetched details, so both calls
        // reached the same user.
        assertEquals("Ann", details.name)
    }

    @Test
    fun mappedNodeKeepsItsStateAndIsAssociated() {
        val token = login("cat@home.test")
        val mapping = EspRainMakerApis.execute<NodeAddMappingResult>(NodeAddMappingTask(token, "node1", "key1"))
        assertNotNull(mapping.requestId)
        // The mapping status is fetched by the request id from the add call and read as a raw
        // field.
        val status: RainMakerResult = EspRainMakerApis.execute(NodeGetMappingTask(token, mapping.requestId!!))
        assertEquals("node1", status["node_id"]?.asString)

        val light = object : NodeParam {
            override val name = "Light"
            override val paramsMap: Map<String, Any> = mapOf("Power" to true, "Brightness" to 50)
        }
        EspRainMakerApis.execute<RainMakerResult>(NodeUpdateStateTask(token, "node1", listOf(light)))
        val state = EspRainMakerApis.execute<NodeGetStateResult>(NodeGetStateTask(token, "node1"))
        val param = state.params!!.single()
        assertEquals("Light", param.name)
        // Brightness 50 comes back as 50.0 because numbers read from JSON into a Map<String, Any>
        // are Doubles, while Power stays a Boolean.
        assertEquals(mapOf("Power" to true, "Brightness" to 50.0), param.paramsMap)

        val associated = EspRainMakerApis.execute<NodeGetAssociatedResult>(NodeGetAssociatedTask(token))
        assertEquals("node1", associated.nodeIds.single().asString)
        assertNotNull(associated.getDetailForNodeId("node1"))
    }

    @Test
    fun nodesMovedIntoAGroupJoinItsNodes() {
        val token = login("dan@home.test")
        val groupId = EspRainMakerApis.execute<RainMakerResult>(NodeCreateGroupTask(token, "Hall", listOf("n1")))["group_id"]!!.asString
        // Updating the group with only n2 must add to it, so the group then holds n1 and n2; the
        // list is sorted because their order is not asserted.
        val moved = EspRainMakerApis.execute<RainMakerResult>(NodeUpdateGroupTask(token, groupId, "Hall", listOf("n2")))
        // The description is the assertion message, so a failure shows the server's reason.
        assertTrue(moved.description, moved.isSuccess)
        val group = EspRainMakerApis.execute<RainMakerResult>(NodeGetGroupTask(token))["groups"]!!.asJsonArray.single().asJsonObject
        assertEquals(listOf("n1", "n2"), group["nodes"].asJsonArray.map { it.asString }.sorted())
    }

    @Test
    fun oauthCodeExchangeSendsFormFieldsAndReadsUnderscoredTokens() {
        val redirect = "rainmaker://com.caldato.beixing/success"
        val authorize = URL(
            "${cloud.baseUrl}/authorize?identity_provider=GitHub&client_id=client1&redirect_uri=" +
                URLEncoder.encode(redirect, "UTF-8")
        ).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which is the redirect URI with the
        // code added, can be read; the code is everything after code=.
        authorize.instanceFollowRedirects = false
        val code = authorize.getHeaderField("Location").substringAfter("code=")

        // The code goes to the token endpoint with the client id and the same redirect URI. Id and
        // refresh tokens must come back, and the access token must belong to github-user.
        val tokens = EspRainMakerApis.execute<UserOAuthTokenResult>(
            UserOAuthTokenTask(code, "${cloud.baseUrl}/token", "client1", redirect)
        )
        assertNotNull(tokens.idToken)
        assertNotNull(tokens.refreshToken)
        val details = EspRainMakerApis.execute<UserFetchesDetailsResult>(UserFetchesDetailsTask(tokens.accessToken!!))
        assertEquals("github-user", details.userName)
    }

    @Test
    fun errorResponseBodyGivesErrorCodeAndDescription() {
        // bob was added with password secret, so wrong is refused. The 401 shows as the HTTP code,
        // as errorCode text and with the server's description.
        val result = EspRainMakerApis.execute<UserLoginResult>(UserLoginTask("bob@home.test", "wrong"))
        assertFalse(result.isSuccess)
        assertEquals(401, result.code)
        assertEquals("401", result.errorCode)
        assertEquals("Incorrect user name or password", result.description)
    }

    @Test
    fun refusedConnectionThrowsIOException() {
        // A free port that was closed at once refuses the connection, and execute lets the
        // IOException out rather than returning a failed result.
        val port = ServerSocket(0).use { it.localPort }
        EspRainMakerApis.init("http://127.0.0.1:$port")
        assertThrows(IOException::class.java) {
            EspRainMakerApis.execute<RainMakerResult>(UserFetchesDetailsTask("token"))
        }
    }
}
