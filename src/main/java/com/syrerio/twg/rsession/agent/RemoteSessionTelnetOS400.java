/*
 * Translates key presses from a terminal front end into the byte sequences sent over a telnet
 * connection, specialising the VT100 session it extends. handleKeyCode runs two switches in order.
 * The first emits the key's own sequence, picking a shifted or unshifted form from the low bit of
 * the state mask and, for cursor keys, the inherited cursor application mode; keys it doesn't list
 * fall through to the parent's handler. The second switch then appends a fixed two-byte trailer
 * after Enter and each function key, whichever branch produced the key's bytes.
 */
package com.syrerio.twg.rsession.agent;

import java.net.InetAddress;

// TTY emulation on plain telnet connection
public class RemoteSessionTelnetOS400 extends RemoteSessionTelnetVT100 {
	/**
	 * Only forwards the address and port to the VT100 session; this subclass keeps no fields of
	 * its own, so all connection state lives in the parent.
	 */
	public RemoteSessionTelnetOS400 (InetAddress inetAddress, int port) {
		super(inetAddress, port);
	}

    // Key codes are mapped to the control sequences expected by the AS/400.
    // The RETURN/ENTER and Function Key/Cursor Key Status Messages
    // are described in "TCP/IP Host attachement link control (HLC) programmer's
    // guide - AS/400 SC41-4704".
	public void handleKeyCode(int key_code, int state_mask) {
        // Every case ends in break, so one branch emits bytes per call, and the default branch is
        // the only path into the parent's mapping.
        switch (key_code) {
            case 8:   // backspace
                sendByte(8);
                break;
            case 127: // delete
                sendByte(127);
              break;
            case 33:  // Page Up
                sendString("\033[5~");
                break;
            case 34:  // Page Down
                sendString("\033[6~");
                break;
            case 27:  // Esc
                // Only the bit of value 1 in state_mask is tested, so other bits set alongside it
                // don't change the result; a mask of 3, for example, still takes the shifted
                // branch because 3 & 1 equals 1.
                if ( (state_mask & 1) == 1) {
                    // Shift-Esc
                    sendByte(27);
                    sendByte('S');
                }           
                else {
                    sendByte(27);
                    sendByte('A');
                }
                break;
            case 37:  // cursor left
                // cursor_application_mode is state inherited from the VT100 session and not set
                // here; when true the arrow keys use the ESC O form, otherwise the ESC [ form, so
                // left arrow sends ESC O D in one mode and ESC [ D in the other.
                if(cursor_application_mode) {
                    sendString("\033OD");
                } else {
                    sendString("\033[D");
                }
                break;
            case 38:  // cursor up
                if(cursor_application_mode) {
                    sendString("\033OA");
                } else {
                    sendString("\033[A");
                }
                break;
            case 39:  // cursor right
                if(cursor_application_mode) {
                    sendString("\033OC");
                } else {
                    sendString("\033[C");
                }
                break;
            case 40:  // cursor down
                if(cursor_application_mode) {
                    sendString("\033OB");
                } else {
                    sendString("\033[B");
                }
                break;
            case 112: // F1
                // Unshifted F1 to F4 send two raw bytes through sendByte, 143 followed by 80, 81,
                // 82 or 83, rather than an escape string; their shifted forms send ESC and then a
                // single byte.
                if ( (state_mask & 1) == 1) {
                    // Shift-F1
                    sendByte(27);
                    sendByte(33);
                }   
                else {
                    sendByte(143);
                    sendByte(80);
                }
              break;
            case 113: // F2
                if ( (state_mask & 1) == 1) {
                    // Shift-F2
                    sendByte(27);
                    sendByte(64);
                }   
                else {
                    sendByte(143);
                    sendByte(81);
                }
              break;
            case 114: // F3
                if ( (state_mask & 1) == 1) {
                    // Shift-F3
                    sendByte(27);
                    sendByte(35);
                }   
                else {
                    sendByte(143);
                    sendByte(82);
                }
              break;
            case 115: // F4
                if ( (state_mask & 1) == 1) {
                    // Shift-F4
                    sendByte(27);
                    sendByte(36);
                }   
                else {
                    sendByte(143);
                    sendByte(83);
                }
              break;
            case 116: // F5
                if ( (state_mask & 1) == 1) {
                    // Shift-F5
                    sendByte(27);
                    sendByte(37);
                }
                else {
                    // From F5 upward the unshifted keys use ESC [ n ~ strings, and the numbers
                    // skip 16 and 22, so F5 sends ESC [ 15 ~ while F6 sends ESC [ 17 ~, and F10
                    // sends ESC [ 21 ~ while F11 sends ESC [ 23 ~.
                    sendString("\033[15~");
                }
              break;
            case 117: // F6
                if ( (state_mask & 1) == 1) {
                    // Shift-F6
                    sendByte(27);
                    sendByte(94);
                }
                else {
                    sendString("\033[17~");
                }
              break;
            case 118: // F7
                if ( (state_mask & 1) == 1) {
                    // Shift-F7
                    sendByte(27);
                    sendByte(38);
                }
                else {
                    sendString("\033[18~");
                }
              break;
            case 119: // F8
                if ( (state_mask & 1) == 1) {
                    // Shift-F8
                    sendByte(27);
                    sendByte(42);
                }
                else {
                    sendString("\033[19~");
                }
              break;
            case 120: // F9
                if ( (state_mask & 1) == 1) {
                    // Shift-F9
                    sendByte(27);
                    sendByte(80);
                }
                else {
                    sendString("\033[20~");
                }
              break;
            case 121: // F10
                if ( (state_mask & 1) == 1) {
                    // Shift-F10
                    sendByte(27);
                    sendByte(81);
                }
                else {
                    sendString("\033[21~");
                }
              break;
            case 122: // F11
                if ( (state_mask & 1) == 1) {
                    // Shift-F11
                    sendByte(27);
                    sendByte(95);
                }
                else {
                    sendString("\033[23~");
                }
              break;
            case 123: // F12
                if ( (state_mask & 1) == 1) {
                    // Shift-F12
                    sendByte(27);
                    sendByte(43);
                }
                else {
                    sendString("\033[24~");
                }
              break;
            // Insert, Home and End don't test the state mask at all, so holding Shift sends the
            // same bytes for them.
            case 155: // Insert
                sendByte(27);
                sendByte('I');
              break;
            case 36:  // Home
                sendByte(15);
                break;
            case 35:  // End
                sendByte(5);
                break;
            default:
                // Other values are managed by the parent class
                super.handleKeyCode(key_code, state_mask);
                break;
        }

        // Perform a system request when F1, F2, F3, ..., F12 or Enter
        // are pressed.
        switch (key_code) {
            // This switch runs after the first whichever branch was taken, so the two bytes of
            // value 12 follow the key's own sequence and never precede it; for shifted F1 the full
            // output is 27, 33, 12, 12.
            case 10:  // Enter key => Perform system request
            case 112: // F1
            case 113: // F2
            case 114: // F3
            case 115: // F4
            case 116: // F5
            case 117: // F6
            case 118: // F7
            case 119: // F8
            case 120: // F9
            case 121: // F10
            case 122: // F11
            case 123: // F12
                sendByte(12);   
                sendByte(12);
                break;
            default:
                break;
        }
    }
}
