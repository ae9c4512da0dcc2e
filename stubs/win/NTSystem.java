// Stand-in for the Windows JDK's NTSystem, whose native code the Linux JDK lacks: root stands in
// for a member of the Administrators group. stubs/win/run patches it into jdk.security.auth.
package com.sun.security.auth.module;

public class NTSystem {

    public String[] getGroupIDs() {
        return "root".equals(System.getProperty("user.name")) ? new String[] {"S-1-5-32-544"} : new String[0];
    }
}
