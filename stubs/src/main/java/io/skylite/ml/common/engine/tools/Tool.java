/* Stand-in for the agent engine's Tool: a named operation an agent calls with string parameters. */
package io.skylite.ml.common.engine.tools;

import io.skylite.common.action.ActionListener;

import java.util.Map;

/** An agent tool. */
public interface Tool {

    String getType();

    String getVersion();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Map<String, Object> getAttributes();

    void setAttributes(Map<String, Object> attributes);

    /** Whether {@code parameters} are enough to run. */
    boolean validate(Map<String, String> parameters);

    /** Runs the tool; the output (a String for the memory tools) goes to {@code listener}. */
    <T> void run(Map<String, String> parameters, ActionListener<T> listener);

    /** Builds tools of one type. */
    interface Factory<T extends Tool> {

        T create(Map<String, Object> params);

        String getDefaultDescription();

        String getDefaultType();

        String getDefaultVersion();

        Map<String, Object> getDefaultAttributes();
    }
}
