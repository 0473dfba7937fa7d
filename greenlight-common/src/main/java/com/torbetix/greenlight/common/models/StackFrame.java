/*
 * One stack frame: the inherited file and function location plus its own frame details.
 */
package com.torbetix.greenlight.common.models;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class StackFrame extends FileInfo {

    private int frameId;
    private String statementText;
    private String comment;
    private String varNames;

}
