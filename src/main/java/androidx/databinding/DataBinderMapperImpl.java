package androidx.databinding;

/**
 * The app-level mapper DataBindingUtil instantiates (normally generated): this app's mapper,
 * which brings its dependencies' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.mirorix.DataBinderMapperImpl());
    }
}
