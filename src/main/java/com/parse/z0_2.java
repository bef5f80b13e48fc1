package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operation where a user is indicating an object key's value should be deleted. */
class z0_2 implements e1_2 {
    /**
     * One shared instance serves every delete, since the operation holds no state.
     */
    private static final z0_2 a = new z0_2();

    private z0_2() {
        // do nothing
    }

    public static z0_2 e() {
        return a;
    }

    @Override
    public e1_2 b(e1_2 previous) {
        // A delete replaces whatever operation came before it.
        return this;
    }

    @Override
    public Object c(Object oldValue, String key) {
        // The result is null whatever the old value was.
        return null;
    }

    @Override
    public JSONObject a(b1_2 objectEncoder) throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Delete");
        return output;
    }
}
