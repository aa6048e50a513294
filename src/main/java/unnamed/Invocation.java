/*
 * Holds invocation parameters fixed at construction; apply forwards them with a CallContext
 * continuation to InvocationRunner.run and returns VoidResult.INSTANCE.
 */
package unnamed;

public final class Invocation implements Action2 {

    public final String key;

    public final Owner owner;

    public final Target target;

    public final byte mode;

    public final boolean flag;

    public final int count;

    public final boolean enabled;

    public final int index;

    public final short level;

    public Invocation(String key, Owner owner, Target target, int mode, boolean flag,
                      int count, int enabled, int index, int level) {
        this.key = key;
        this.owner = owner;
        this.target = target;
        // Narrowed to byte, so values outside -128..127 wrap, e.g. 200 becomes -56.
        this.mode = (byte) mode;
        this.flag = flag;
        this.count = count;
        // Any nonzero int counts as enabled; apply converts it back to 1 or 0.
        this.enabled = enabled != 0;
        this.index = index;
        this.level = (short) level;
    }

    @Override
    public final Object apply(Object context, Object flags) {
        CallContext continuation = (CallContext) context;
        // Null check on the second argument; its value is not used.
        ((Integer) flags).getClass();
        // Setting the low bit first means index 4 reaches ChangeFlags.update as 5.
        int adjustedIndex = ChangeFlags.update(index | 1);
        InvocationRunner.run(key, owner, target, mode, flag, count, enabled ? 1 : 0, continuation, adjustedIndex, level);
        return VoidResult.INSTANCE;
    }

}
