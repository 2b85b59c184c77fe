/*
 * Holds five public static final int constants; as compile-time constants, they are inlined into
 * every class that uses them.
 */
package org.fmod.Pz.fohckcdoxokzkhedxzoihgd;

public final class qvllvlssumayrwamqbbyalavblsmp {

    public static final int AOYUTBYIDH = -73482769;

    public static final int HPWFRJRUPV = 1307739124;

    public static final int NYDMGRFHZH = 1238566396;

    public static final int WCWCFXBWRS = -1870330422;

    public static final int YSYVAEAQYJ = -1988567952;
}
