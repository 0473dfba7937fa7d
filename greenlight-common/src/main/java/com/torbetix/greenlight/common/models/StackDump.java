/*
 * An ordered list of stack frames; addStackFrame appends to the end, like add.
 */
package com.torbetix.greenlight.common.models;

import java.util.ArrayList;

public class StackDump extends ArrayList<StackFrame> {

    private static final long serialVersionUID = 2266299285594155744L;

    public void addStackFrame(StackFrame stackFrame) {
        add(stackFrame);
    }
}
