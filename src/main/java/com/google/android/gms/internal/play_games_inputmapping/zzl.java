/*
 * Holds a message with one zzo field and a list of zzi entries; a single shared default instance
 * is registered at class load, and static helpers set the field or append to the list.
 */
package com.google.android.gms.internal.play_games_inputmapping;

public final class zzl extends zzfc implements zzgf {
    static final zzl zzf = new zzl();
    zzo zze;
    zzfh zzb = zzt();

    static {
        zzo(zzl.class, zzf);
    }

    private zzl() {
    }

    public static zzk zza() {
        return (zzk) zzf.zzj();
    }

    static void access$5000(zzl message, zzi mapping) {
        // getClass() throws NullPointerException on null, so null entries never reach the list.
        mapping.getClass();
        zzfh list = message.zzb;
        // Replace an immutable list with a mutable copy before adding.
        if (!list.zza()) {
            message.zzb = zzfc.zzu(list);
        }
        message.zzb.add(mapping);
    }

    static void access$5100(zzl message, zzo settings) {
        // A null argument throws here rather than clearing the field.
        settings.getClass();
        message.zze = settings;
    }

    @Override
    protected final Object zzf(int i, Object obj, Object obj2) {
        // Cases are offset by one: i of 1 gives byte 1, 4 a new instance, 5 a zzk, 6 the shared
        // default; 2 and others give null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", zzi.class, ""};
                return zzp(zzf, "", objArr);
            case 3:
                return new zzl();
            case 4:
                return new zzk(null);
            case 5:
                return zzf;
        }
    }
}
