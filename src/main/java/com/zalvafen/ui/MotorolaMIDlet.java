package com.zalvafen.ui;

import com.vodafone.v10.midlet.ResidentMIDlet;

/* Subclass of ResidentMIDlet which denotes it's a Motorola MIDlet*/
public abstract class MotorolaMIDlet extends ResidentMIDlet {
}
