package com.ibm.jsse2;

/**
 * The key of a session value: its name and the security context that bound it.
 */
final class AttributeKey {

    // the context when no security manager is installed
    private static final Object NO_CONTEXT = new Object();

    private final String name;
    private final Object context;

    AttributeKey(String name) {
        this.name = name;
        this.context = currentContext();
    }

    static Object currentContext() {
        SecurityManager sm = System.getSecurityManager();
        return sm != null ? sm.getSecurityContext() : NO_CONTEXT;
    }

    String getName() {
        return name;
    }

    Object getContext() {
        return context;
    }

    public int hashCode() {
        return name.hashCode() ^ context.hashCode();
    }

    public boolean equals(Object o) {
        return o instanceof AttributeKey && ((AttributeKey) o).name.equals(name)
            && ((AttributeKey) o).context.equals(context);
    }
}
