/*
 * Holds three PolyLine lists, m_DALR, m_SALR and m_Mixing, each null until other code assigns it.
 */
package com.calvonor.skewt;

import java.util.ArrayList;

class GraphBackGround {
    ArrayList<PolyLine> m_DALR = null;
    ArrayList<PolyLine> m_SALR = null;
    ArrayList<PolyLine> m_Mixing = null;

}
