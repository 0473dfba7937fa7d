/*
 * Deserializes objects only when every class name met in the stream is in the caller-supplied set,
 * rejecting any other class before it is loaded.
 */
package com.torbetix.morpheus.eclipse.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

public class SecureObjectStream extends ObjectInputStream {
    public Set<String> whitelist;

    public SecureObjectStream(InputStream inputStream, Set<String> whitelist) throws IOException {
            super(inputStream);
            this.whitelist = whitelist;
        }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Matching is exact on the class name recorded in the stream. The set is used as passed,
        // so a null set fails on the first class read.
        if (!whitelist.contains(desc.getName())) {
            throw new InvalidClassException("Unexpected serialized class", desc.getName());
        }
        return super.resolveClass(desc);
    }
}
