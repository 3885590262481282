package fr.pelderio.sop.vk.internal.kamereon.api;

import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;
import fr.pelderio.sop.vk.internal.kamereon.model.LogModel;
import fr.pelderio.sop.vk.internal.kamereon.model.MessageModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenRequestModel;

import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Transcription of Virtual Key API
 */
public interface VirtualKeyRest {

    /******************************************************************************
     *                                        tokens                               *
     ******************************************************************************/

    /**
     * Server will generate a new token for user and return a vkEcuId. This step will make a new JOB on server side
     * @param request vkEcuId for which token has to be generated
     * @return ID of the created JOB
     */
    @POST("/v1/tokens")
    Call<ObjectDocument<JobModel>> postGenerateToken(@Body PopTokenRequestModel request);

    /**
     * Fetch the Pop Token from its ID.
     * A call to this method is done when polling for getTokenJobStatus until it gives id of created token
     * @param tokenId token id
     * @return token from its ID
     */
    @GET("/v1/tokens/{uid}")
    Call<ObjectDocument<PopTokenModel>> getToken(@Path("uid") String tokenId);

    /**
     * Fetch the status of a token creation.
     * Used in combination of getToken to check when JOB is done
     * @param jobId Job ID from call to postGenerateToken
     * @return status of the given job
     */
    @GET("/v1/tokens/queue-jobs/{uid}")
    Call<ObjectDocument<Resource>> getTokenJobStatus(@Path("uid") String jobId);

    /******************************************************************************
     *                                ecu-messages                                 *
     ******************************************************************************/

    /**
     * Send a request to server to generate PBAP asked attributes.
     * Usually, this call is done after a getToken. VkEcuId is copied from token fields
     * @param request attributes to create message ECU
     * @return ID of the created JOB
     */
    @POST("/v1/messages")
    Call<ObjectDocument<JobModel>> postVkEcuMessage(@Body MessageModel request);

    /**
     * Get status of job generation of pbap ECU message.
     * Check of status is done in background and with a certain delay between poll
     * @param jobId job id from postVkEcuMessage
     * @return status of the given job ID
     */
    @GET("/v1/messages/queue-jobs/{uid}")
    Call<ObjectDocument<Resource>> getVkEcuMessageJobStatus(@Path("uid") String jobId);

    /**
     * Get the PBAP ECU parameters and attributes generated from a postVkEcuMessage.
     * This step is done when status of JOB is successful
     * @param messageId ECU message ID
     * @return ECU messages attributes
     */
    @GET("/v1/messages/{uid}")
    Call<ObjectDocument<MessageModel>> getVkEcuMessage(@Path("uid") String messageId);

    /******************************************************************************
     *                                   logs                                      *
     ******************************************************************************/
    /**
     * Dump log to backend
     * @param log log to dump
     * @return server status
     */
    @POST("/v1/upload-logs")
    Call<Void> postLog(@Body LogModel log);
}
