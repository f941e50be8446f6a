/*
 * Stand-in for JAI's javax.media.jai.ParameterBlockJAI: a ParameterBlock whose parameters can be
 * set by name. Knows the parameters of the operations this project builds blocks for:
 * "filestore" (filename, format = "tiff", param) and "fileload" (filename, param).
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.List;

public class ParameterBlockJAI extends ParameterBlock {
    private final List<String> names;

    public ParameterBlockJAI(String operationName) {
        String op = operationName.toLowerCase();
        if (op.equals("filestore")) {
            names = Arrays.asList("filename", "format", "param");
            add((Object) null);
            add("tiff");
            add((Object) null);
        } else if (op.equals("fileload")) {
            names = Arrays.asList("filename", "param");
            add((Object) null);
            add((Object) null);
        } else
            throw new IllegalArgumentException("stand-in JAI: no operation " + operationName);
    }

    public ParameterBlockJAI setParameter(String paramName, Object obj) {
        return set(obj, paramName);
    }

    public ParameterBlockJAI set(Object obj, String paramName) {
        // Unlike JAI, the value's class is not checked against the parameter's type.
        int i = names.indexOf(paramName.toLowerCase());
        if (i < 0)
            throw new IllegalArgumentException("no parameter " + paramName);
        set(obj, i);
        return this;
    }
}
