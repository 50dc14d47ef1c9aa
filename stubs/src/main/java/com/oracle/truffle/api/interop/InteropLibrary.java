// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.library.Library;

/**
 * The messages that objects of different languages exchange. An export overrides the messages its
 * receiver answers; these defaults answer for every other receiver: boxed Java numbers answer the
 * number messages, everything else answers false or throws UnsupportedMessageException.
 */
public class InteropLibrary extends Library {
    public boolean hasMembers(Object receiver) {
        return false;
    }

    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberReadable(Object receiver, String member) {
        return false;
    }

    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberModifiable(Object receiver, String member) {
        return false;
    }

    public boolean isMemberInsertable(Object receiver, String member) {
        return false;
    }

    public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public boolean isArrayElementModifiable(Object receiver, long index) {
        return false;
    }

    public boolean isArrayElementInsertable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public void writeArrayElement(Object receiver, long index, Object value) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public boolean isExecutable(Object receiver) {
        return false;
    }

    public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasLanguage(Object receiver) {
        return false;
    }

    public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isScope(Object receiver) {
        return false;
    }

    public Object toDisplayString(Object receiver, boolean allowSideEffects) {
        if (receiver == null || receiver instanceof Number || receiver instanceof String || receiver instanceof Boolean) {
            return String.valueOf(receiver);
        }
        return receiver.getClass().getSimpleName();
    }

    public boolean fitsInByte(Object receiver) {
        try {
            long value = exactInteger(receiver);
            return value == (byte) value;
        } catch (UnsupportedMessageException e) {
            return false;
        }
    }

    public byte asByte(Object receiver) throws UnsupportedMessageException {
        if (!fitsInByte(receiver)) {
            throw UnsupportedMessageException.create();
        }
        return (byte) exactInteger(receiver);
    }

    public int asInt(Object receiver) throws UnsupportedMessageException {
        long value = exactInteger(receiver);
        if (value != (int) value) {
            throw UnsupportedMessageException.create();
        }
        return (int) value;
    }

    public long asLong(Object receiver) throws UnsupportedMessageException {
        return exactInteger(receiver);
    }

    public double asDouble(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Float || receiver instanceof Double) {
            return ((Number) receiver).doubleValue();
        }
        long value = exactInteger(receiver);
        double result = value;
        if (result == 0x1p63 || (long) result != value) {
            throw UnsupportedMessageException.create();
        }
        return result;
    }

    /** A boxed number's value, when it is an integer that a long holds exactly. */
    private static long exactInteger(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Byte || receiver instanceof Short || receiver instanceof Integer || receiver instanceof Long) {
            return ((Number) receiver).longValue();
        }
        if (receiver instanceof Float || receiver instanceof Double) {
            double value = ((Number) receiver).doubleValue();
            if (value == (long) value && value != 0x1p63 && (value != 0 || 1 / value > 0)) {
                return (long) value;
            }
        }
        throw UnsupportedMessageException.create();
    }
}
