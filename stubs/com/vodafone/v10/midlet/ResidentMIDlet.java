package com.vodafone.v10.midlet;

/**
 * Stand-in for the carrier's resident-MIDlet base class: a plain MIDlet, since this host has no
 * resident (always-running) programs.
 */
public abstract class ResidentMIDlet extends javax.microedition.midlet.MIDlet {
}
