/*
 * Feeds canned JSON answers straight into the jump-call request handler's OK-response path and
 * checks the status it records in jumpResult. result() builds a fresh handler for each answer, so
 * no result carries over from one case to the next. noSession() supplies the session object the
 * handler needs without running any constructor.
 */
package com.cysadex.engine;

import com.cysadex.calljump.CallJumpCallback.CallJumpStatus;
import com.cysadex.host.DeviceRunner;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** How CommPortal's answer to a call jump (SingleStepTransferCall) becomes the jump's result. */
@RunWith(DeviceRunner.class)
public class JumpCallRequestHandlerTest {
    @Test
    public void answersMapToJumpResults() throws Exception {
        // A SingleStepTransferCallResponse object means success; ErrorValue answers are told apart
        // by their operation field.
        assertEquals(CallJumpStatus.SUCCESS, result("{\"objectType\":\"SingleStepTransferCallResponse\"}"));
        assertEquals(CallJumpStatus.NO_CALL, result("{\"objectType\":\"ErrorValue\",\"operation\":\"noSuchCall\"}"));
        assertEquals(CallJumpStatus.INVALID_TARGET, result("{\"objectType\":\"ErrorValue\",\"operation\":\"invalidCalledNumber\"}"));
        assertEquals(CallJumpStatus.FEATURE_ALREADY_SET, result("{\"objectType\":\"ErrorValue\",\"operation\":\"featureAlreadySet\"}"));
        assertEquals(CallJumpStatus.SERVICE_NOT_SUPPORTED, result("{\"objectType\":\"ErrorValue\",\"operation\":\"serviceNotSupported\"}"));
        // Any other error, or an answer of another kind, is a plain failure.
        assertEquals(CallJumpStatus.FAILED, result("{\"objectType\":\"ErrorValue\",\"operation\":\"invalidRequest\"}"));
        assertEquals(CallJumpStatus.FAILED, result("{\"objectType\":\"MakeCallResponse\"}"));
    }

    private static CallJumpStatus result(String answer) throws Exception {
        // The URL only fills the constructor's argument; this test sends no request itself and
        // hands the answer straight to handleOKResponse.
        JumpCallRequestHandler handler = new JumpCallRequestHandler(noSession(), null, "https://localhost:18443/cust/line/action.js");
        handler.handleOKResponse(new StringEntity(answer));
        // jumpResult is read directly, since the handler sits in this test's package.
        return handler.jumpResult;
    }

    /** A session object with nothing set: the handler only keeps references to its fields. */
    private static CommPortalSession noSession() throws Exception {
        // Unsafe's single instance is held in its private static field theUnsafe, which is reached
        // by reflection.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        // allocateInstance creates the object without calling any constructor, so every field
        // holds its default value, such as null or 0.
        return (CommPortalSession) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, CommPortalSession.class);
    }
}
