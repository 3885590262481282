package fr.pelderio.sop.vk.internal.kamereon.api;

import androidx.annotation.NonNull;

import com.squareup.moshi.JsonAdapter;

import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;
import fr.pelderio.sop.vk.internal.kamereon.model.MessageModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenRequestModel;

import java.io.IOException;

import moe.banana.jsonapi2.JsonApiError;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Blocking calls of the virtual-key server: each request creates a queue job, which is polled
 * until it names the created resource, which is then fetched. Run off the main thread.
 */
public class VirtualKeyClient {
    public static final int POLL_MAX = 50;
    public static final long POLL_DELAY_MS = 200;

    /** An answer of the server that is not the expected one, with the server's error code */
    public static class ServerException extends Exception {
        public final String code;

        public ServerException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface JobPoll {
        Call<ObjectDocument<Resource>> status(String jobId);
    }

    public final VirtualKeyApi mApi;

    public VirtualKeyClient(VirtualKeyApi api) {
        mApi = api;
    }

    /** Asks a pop token for the right on the car ECU, bound to the SDK key spInfoToken. */
    public PopTokenModel requestPopToken(String vkEcuId, String rightId, String spInfoToken)
            throws IOException, ServerException {
        VirtualKeyRest rest = mApi.getService();
        PopTokenRequestModel request = new PopTokenRequestModel();
        request.vkEcuId = vkEcuId;
        request.rightId = rightId;
        request.spInfoToken = spInfoToken;
        JobModel job = data(rest.postGenerateToken(request).execute());
        String tokenId = awaitJob(rest::getTokenJobStatus, job.getId(), "PopToken");
        return data(rest.getToken(tokenId).execute());
    }

    /** Asks the ECU message that provisions the pop token tokenId on the car ECU. */
    public MessageModel requestEcuMessage(String vkEcuId, String tokenId) throws IOException, ServerException {
        VirtualKeyRest rest = mApi.getService();
        MessageModel request = new MessageModel();
        request.vkEcuId = vkEcuId;
        request.tokenId = tokenId;
        JobModel job = data(rest.postVkEcuMessage(request).execute());
        String messageId = awaitJob(rest::getVkEcuMessageJobStatus, job.getId(), "Message");
        return data(rest.getVkEcuMessage(messageId).execute());
    }

    private String awaitJob(JobPoll poll, String jobId, String resultType) throws IOException, ServerException {
        for (int i = 0; i < POLL_MAX; i++) {
            Resource resource = data(poll.status(jobId).execute());
            if (resource instanceof JobModel) {
                JobModel job = (JobModel) resource;
                if (JobModel.STATUS_FAILED.equals(job.status)) {
                    throw new ServerException(job.code, job.message);
                }
            } else if (resultType.equals(resource.getType())) {
                return resource.getId();
            } else {
                throw new ServerException("unexpected", "Job " + jobId + " gave " + resource.getType());
            }
            try {
                Thread.sleep(POLL_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
        throw new ServerException("timeout", "Job " + jobId + " did not end");
    }

    /** The primary data of a successful answer; otherwise the first JSON:API error. */
    @NonNull
    private <T extends Resource> T data(Response<ObjectDocument<T>> response) throws IOException, ServerException {
        if (response.isSuccessful() && response.body() != null && response.body().get() != null) {
            return response.body().get();
        }
        String code = "HTTP_" + response.code();
        String message = response.message();
        if (response.errorBody() != null) {
            @SuppressWarnings("unchecked")
            JsonAdapter<ObjectDocument<Resource>> adapter = (JsonAdapter) mApi.mMoshi.adapter(ObjectDocument.class);
            try {
                ObjectDocument<Resource> document = adapter.fromJson(response.errorBody().source());
                if (document != null && document.hasError()) {
                    JsonApiError error = document.getErrors().get(0);
                    code = error.code != null ? error.code : code;
                    message = error.detail != null ? error.detail : error.title;
                }
            } catch (IOException | RuntimeException e) {
                // not a JSON:API error document: the HTTP status stands
            } finally {
                response.errorBody().close();
            }
        }
        throw new ServerException(code, message);
    }
}
