package com.solvefen.lib.propeller;

/** The identifiers of the strings LocalizedString provides */
public enum LocalizedStringEnum {
    LSE_Timeout,
    LSE_Close,
    LSE_Yes,
    LSE_No,
    LSE_Connect_Social,
    LSE_Network_Error,
    LSE_Tournament_Start,
    LSE_Tournament_End_Warn
}
