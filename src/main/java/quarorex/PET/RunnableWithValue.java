package quarorex.PET;

/**
 * A Runnable that carries one value and passes it to {@link #run(Object)} when run.
 * @param <T>
 */
public abstract class RunnableWithValue<T> implements Runnable {

    private T mObject;

    public T getValue() {return mObject;}

    public RunnableWithValue(T data){
        mObject = data;
    }
    @Override
    public void run() {
        // The value given to the constructor is passed each time; it is never replaced.
        run(mObject);
    }

    /**
     * Called by {@link #run()} with the stored value.
     * @param data data object
     */
    public abstract void run(T data);
}
