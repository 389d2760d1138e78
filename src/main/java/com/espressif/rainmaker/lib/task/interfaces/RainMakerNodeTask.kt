/*
 * Gives node tasks the caller's token as their Authorization value and picks the result type that
 * matches the concrete task class. RainMakerTask.execute builds and sends the request, wraps the
 * reply in an HttpJsonResponse, then calls convertResult here, so each listed node task gets its
 * typed result without an override of its own. A subclass missing from the dispatch list falls
 * back to an anonymous RainMakerResult around the same response, just like the base class default.
 */
package com.espressif.rainmaker.lib.task.interfaces

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.request.node.NodeAddMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeAddSharingTask
import com.espressif.rainmaker.lib.task.request.node.NodeClaimInitiateTask
import com.espressif.rainmaker.lib.task.request.node.NodeClaimVerifyTask
import com.espressif.rainmaker.lib.task.request.node.NodeCreateGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeDeleteGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeDeleteSharingTask
import com.espressif.rainmaker.lib.task.request.node.NodeFetchesSharingTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetAssociatedTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetConfigurationTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetStateTask
import com.espressif.rainmaker.lib.task.request.node.NodeGetStatusTask
import com.espressif.rainmaker.lib.task.request.node.NodeRemoveMappingTask
import com.espressif.rainmaker.lib.task.request.node.NodeUpdateGroupTask
import com.espressif.rainmaker.lib.task.request.node.NodeUpdateStateTask
import com.espressif.rainmaker.lib.task.request.node.NodeUploadFirmwareImageTask
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.espressif.rainmaker.lib.task.result.node.NodeAddMappingResult
import com.espressif.rainmaker.lib.task.result.node.NodeAddSharingResult
import com.espressif.rainmaker.lib.task.result.node.NodeClaimInitiateResult
import com.espressif.rainmaker.lib.task.result.node.NodeClaimVerifyResult
import com.espressif.rainmaker.lib.task.result.node.NodeCreateGroupResult
import com.espressif.rainmaker.lib.task.result.node.NodeDeleteGroupResult
import com.espressif.rainmaker.lib.task.result.node.NodeDeleteSharingResult
import com.espressif.rainmaker.lib.task.result.node.NodeFetchesSharingResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetAssociatedResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetConfigurationResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetGroupResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetMappingResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetStateResult
import com.espressif.rainmaker.lib.task.result.node.NodeGetStatusResult
import com.espressif.rainmaker.lib.task.result.node.NodeRemoveMappingResult
import com.espressif.rainmaker.lib.task.result.node.NodeUpdateGroupResult
import com.espressif.rainmaker.lib.task.result.node.NodeUpdateStateResult
import com.espressif.rainmaker.lib.task.result.node.NodeUploadFirmwareImageResult

/**
 * Subclasses pass the token when constructed; an empty string makes the request builder leave the
 * Authorization header out.
 */
abstract class RainMakerNodeTask(
    authToken: String
) : RainMakerTask() {
    /**
     * Sent unchanged as the Authorization header value, so any prefix the server needs must
     * already be in authToken.
     */
    override val authorization: String = authToken

    /**
     * Picks the result through a chain of is-checks on this task, tested top to bottom and
     * stopping at the first match; if one listed task class ever extended another, the earlier
     * branch would win, so order matters when adding entries. For example, a NodeGetStateTask
     * fails the first ten checks and returns a NodeGetStateResult wrapping the same response.
     */
    override fun convertResult(response: HttpJsonResponse): RainMakerResult {
        return when {
            this is NodeAddMappingTask -> NodeAddMappingResult(response)
            this is NodeAddSharingTask -> NodeAddSharingResult(response)
            this is NodeCreateGroupTask -> NodeCreateGroupResult(response)
            this is NodeDeleteGroupTask -> NodeDeleteGroupResult(response)
            this is NodeDeleteSharingTask -> NodeDeleteSharingResult(response)
            this is NodeFetchesSharingTask -> NodeFetchesSharingResult(response)
            this is NodeGetAssociatedTask -> NodeGetAssociatedResult(response)
            this is NodeGetConfigurationTask -> NodeGetConfigurationResult(response)
            this is NodeGetGroupTask -> NodeGetGroupResult(response)
            this is NodeGetMappingTask -> NodeGetMappingResult(response)
            this is NodeGetStateTask -> NodeGetStateResult(response)
            this is NodeGetStatusTask -> NodeGetStatusResult(response)
            this is NodeRemoveMappingTask -> NodeRemoveMappingResult(response)
            this is NodeUpdateGroupTask -> NodeUpdateGroupResult(response)
            this is NodeUpdateStateTask -> NodeUpdateStateResult(response)
            this is NodeUploadFirmwareImageTask -> NodeUploadFirmwareImageResult(response)
            this is NodeClaimInitiateTask -> NodeClaimInitiateResult(response)
            // After the claim checks, any other subclass lands in the else branch and gets a plain
            // anonymous RainMakerResult, so a new node task needs its own entry here to get a
            // typed result.
            this is NodeClaimVerifyTask -> NodeClaimVerifyResult(response)

            else -> object : RainMakerResult(response) {}
        }
    }
}
