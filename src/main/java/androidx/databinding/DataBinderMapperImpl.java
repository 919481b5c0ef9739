package androidx.databinding;

/** The application's binder mapper, which DataBindingUtil creates: the app module's mappers merged. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new io.openim.android.demo.DataBinderMapperImpl());
  }
}
