/*
 * Builds a multipart body from the request parameters. Each element of a collection or array
 * becomes its own part under the same name. A File becomes a binary part and any other value a
 * text/plain part in the executor's charset.
 */
package com.lormenix.http.executor;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * multipart/form-data请求: File参数作为文件, 其余参数作为文本字段
 */
public class FormDataHttpExecutor extends AbstractHttpExecutor {
    @Override
    protected HttpEntity createFormEntity(Map<String, Object> parameters) {
        // The builder charset also applies to part headers such as field and file names.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(getCharset());
        ContentType text = ContentType.TEXT_PLAIN.withCharset(getCharset());
        parameters.forEach((name, value) -> {
            for (Object element : ParameterUtil.toValues(value)) {
                if (element instanceof File) {
                    builder.addBinaryBody(name, (File) element);
                } else {
                    // A value of [1, null] under "n" gives two text parts, "1" and "", since null
                    // becomes an empty field.
                    builder.addTextBody(name, Objects.toString(element, ""), text);
                }
            }
        });
        return builder.build();
    }
}
