/*
 * Stand-in for a Milvus server (the proxy's gRPC API, milvus.proto.milvus.MilvusService) for io.milvus:milvus-sdk-java.
 * Answers connect, database list, create/describe collection, upsert, delete and query,
 * keeping the entities in memory per database and collection. Query and delete expressions: "" (all) or
 * "field in [v1, v2]"; vectors: float vectors. Usage: java -cp target/debezium-server.jar stubs.milvus.MilvusServer [port] [host]
 */
package stubs.milvus;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerInterceptors;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.ListDatabasesRequest;
import io.milvus.grpc.ListDatabasesResponse;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.Status;
import io.milvus.grpc.UpsertRequest;
import io.milvus.grpc.VectorField;

/**
 * MilvusService calls not overridden here, such as insert, search, loadCollection or
 * createDatabase, answer UNIMPLEMENTED through grpc-java's generated base class, whereas Milvus
 * serves them.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Context.Key<String> DB = Context.key("dbname");
    private static final Metadata.Key<String> DB_HEADER = Metadata.Key.of("dbname", Metadata.ASCII_STRING_MARSHALLER);
    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    /** A collection: its schema and its entities by primary key, each entity a one-row FieldData per field. */
    record Collection(CollectionSchema schema, String pk, Map<String, Map<String, FieldData>> rows) {
    }

    private final Set<String> databases = ConcurrentHashMap.newKeySet();
    private final Map<String, Collection> collections = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19530;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        MilvusServer service = new MilvusServer();
        service.databases.add("default");
        io.grpc.ServerInterceptor dbFromHeader = new io.grpc.ServerInterceptor() {
            @Override
            public <Q, A> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, A> call, Metadata headers,
                                                                     io.grpc.ServerCallHandler<Q, A> next) {
                String db = headers.get(DB_HEADER);
                return Contexts.interceptCall(Context.current().withValue(DB, db == null || db.isEmpty() ? "default" : db), call, headers, next);
            }
        };
        NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(ServerInterceptors.intercept(service, dbFromHeader)).build().start().awaitTermination();
    }

    private static Status error(int code, ErrorCode legacy, String reason) {
        return Status.newBuilder().setCode(code).setErrorCode(legacy).setReason(reason).build();
    }

    private static String key(String db, String collection) {
        return (db == null || db.isEmpty() ? DB.get() : db) + "/" + collection;
    }

    private static Status notFound(String key) {
        String[] dbAndName = key.split("/", 2);
        return error(100, ErrorCode.CollectionNotExists, "collection not found[database=" + dbAndName[0] + "][collection=" + dbAndName[1] + "]");
    }

    /** Sends the handler's response, or the gRPC status it failed with. */
    private static <T> void answer(StreamObserver<T> observer, Supplier<T> handler) {
        try {
            T response = handler.get();
            observer.onNext(response);
            observer.onCompleted();
        }
        catch (StatusRuntimeException e) {
            observer.onError(e);
        }
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
        answer(observer, () -> ConnectResponse.newBuilder().setStatus(OK).setIdentifier(System.nanoTime()).build());
    }

    @Override
    public void listDatabases(ListDatabasesRequest request, StreamObserver<ListDatabasesResponse> observer) {
        answer(observer, () -> ListDatabasesResponse.newBuilder().setStatus(OK).addAllDbNames(databases).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        answer(observer, () -> {
            CollectionSchema schema;
            try {
                schema = CollectionSchema.parseFrom(request.getSchema());
            }
            catch (InvalidProtocolBufferException e) {
                return error(1100, ErrorCode.IllegalArgument, "invalid schema: " + e.getMessage());
            }
            String pk = schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey).map(FieldSchema::getName).findFirst().orElse(null);
            if (pk == null) {
                return error(1100, ErrorCode.IllegalArgument, "primary key is not specified");
            }
            Collection created = new Collection(schema, pk, new LinkedHashMap<>());
            // The database name is not checked against databases, so a collection can be created
            // in a database that listDatabases never reports, whereas Milvus rejects a database
            // that does not exist.
            return collections.putIfAbsent(key(request.getDbName(), request.getCollectionName()), created) == null ? OK
                    : error(65535, ErrorCode.UnexpectedError, "collection already exists: " + request.getCollectionName());
        });
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        answer(observer, () -> {
            String key = key(request.getDbName(), request.getCollectionName());
            Collection collection = collections.get(key);
            if (collection == null) {
                return DescribeCollectionResponse.newBuilder().setStatus(notFound(key)).build();
            }
            // The shard count is always reported as 1, whatever the create request asked for,
            // whereas Milvus returns the collection's configured shard count.
            return DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(collection.schema())
                    .setCollectionName(request.getCollectionName()).setDbName(key.split("/")[0]).setShardsNum(1).build();
        });
    }

    @Override
    public void upsert(UpsertRequest request, StreamObserver<MutationResult> observer) {
        answer(observer, () -> {
            String key = key(request.getDbName(), request.getCollectionName());
            Collection collection = collections.get(key);
            if (collection == null) {
                return MutationResult.newBuilder().setStatus(notFound(key)).build();
            }
            synchronized (collection) {
                for (int i = 0; i < request.getNumRows(); i++) {
                    Map<String, FieldData> row = new LinkedHashMap<>();
                    for (FieldData column : request.getFieldsDataList()) {
                        row.put(column.getFieldName(), slice(column, i));
                    }
                    collection.rows().put(String.valueOf(value(row.get(collection.pk()))), row);
                }
            }
            return MutationResult.newBuilder().setStatus(OK).setUpsertCnt(request.getNumRows()).setInsertCnt(request.getNumRows()).build();
        });
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        answer(observer, () -> {
            String key = key(request.getDbName(), request.getCollectionName());
            Collection collection = collections.get(key);
            if (collection == null) {
                return MutationResult.newBuilder().setStatus(notFound(key)).build();
            }
            synchronized (collection) {
                List<String> deleted = matching(collection, request.getExpr());
                deleted.forEach(collection.rows()::remove);
                return MutationResult.newBuilder().setStatus(OK).setDeleteCnt(deleted.size()).build();
            }
        });
    }

    @Override
    public void query(QueryRequest request, StreamObserver<QueryResults> observer) {
        answer(observer, () -> {
            String key = key(request.getDbName(), request.getCollectionName());
            Collection collection = collections.get(key);
            if (collection == null) {
                return QueryResults.newBuilder().setStatus(notFound(key)).build();
            }
            // The collection does not have to be loaded, unlike Milvus, which refuses a query on a
            // collection that is not loaded. The limit and offset in the query parameters are
            // ignored, so every match is returned.
            List<String> wanted = request.getOutputFieldsList();
            Map<String, FieldData.Builder> columns = new LinkedHashMap<>();
            synchronized (collection) {
                for (String pk : matching(collection, request.getExpr())) {
                    // merging one-row FieldData appends their repeated values: that makes the columns
                    collection.rows().get(pk).forEach((field, cell) -> {
                        if (wanted.isEmpty() || wanted.contains("*") || wanted.contains(field) || field.equals(collection.pk())) {
                            columns.computeIfAbsent(field, f -> FieldData.newBuilder()).mergeFrom(cell);
                        }
                    });
                }
            }
            QueryResults.Builder results = QueryResults.newBuilder().setStatus(OK).setCollectionName(request.getCollectionName())
                    .setPrimaryFieldName(collection.pk());
            columns.forEach((field, column) -> results.addFieldsData(column).addOutputFields(field));
            return results.build();
        });
    }

    /** The primary keys the expression selects: "" selects all, "field in [a, "b"]" those whose field is listed. */
    private static List<String> matching(Collection collection, String expr) {
        List<String> keys = new ArrayList<>();
        if (expr.isBlank()) {
            keys.addAll(collection.rows().keySet());
            return keys;
        }
        // Only this one form of expression is understood. Milvus also evaluates comparisons,
        // boolean operators and other expressions, which are rejected here with INVALID_ARGUMENT.
        java.util.regex.Matcher in = java.util.regex.Pattern.compile("\\s*(\\w+)\\s+in\\s+\\[(.*)]\\s*").matcher(expr);
        if (!in.matches()) {
            throw io.grpc.Status.INVALID_ARGUMENT.withDescription("stand-in only evaluates \"\" and \"field in [...]\": " + expr).asRuntimeException();
        }
        List<String> listed = Arrays.stream(in.group(2).split(",")).map(v -> v.trim().replaceAll("^\"|\"$", "")).toList();
        collection.rows().forEach((pk, row) -> {
            FieldData cell = row.get(in.group(1));
            if (cell != null && listed.contains(String.valueOf(value(cell)))) {
                keys.add(pk);
            }
        });
        return keys;
    }

    /** The value of a one-row scalar FieldData. */
    private static Object value(FieldData cell) {
        ScalarField scalars = cell.getScalars();
        FieldDescriptor kind = scalars.getOneofFieldDescriptor(ScalarField.getDescriptor().getOneofs().get(0));
        Message array = (Message) scalars.getField(kind);
        return array.getRepeatedField(array.getDescriptorForType().findFieldByName("data"), 0);
    }

    /** Row i of a column, as a one-row FieldData of the same type. */
    private static FieldData slice(FieldData column, int i) {
        FieldData.Builder cell = FieldData.newBuilder().setType(column.getType()).setFieldName(column.getFieldName())
                .setFieldId(column.getFieldId()).setIsDynamic(column.getIsDynamic());
        if (column.hasVectors()) {
            VectorField vectors = column.getVectors();
            // Only float vectors are kept. Milvus also stores binary, half-precision and sparse
            // vectors, which fail here with UNIMPLEMENTED.
            if (!vectors.hasFloatVector()) {
                throw io.grpc.Status.UNIMPLEMENTED.withDescription("stand-in keeps float vectors only: " + column.getFieldName()).asRuntimeException();
            }
            int dim = (int) vectors.getDim();
            List<Float> data = vectors.getFloatVector().getDataList().subList(i * dim, (i + 1) * dim);
            return cell.setVectors(VectorField.newBuilder().setDim(dim).setFloatVector(FloatArray.newBuilder().addAllData(data))).build();
        }
        ScalarField scalars = column.getScalars();
        FieldDescriptor kind = scalars.getOneofFieldDescriptor(ScalarField.getDescriptor().getOneofs().get(0));
        Message array = (Message) scalars.getField(kind);
        FieldDescriptor data = array.getDescriptorForType().findFieldByName("data");
        Message one = array.newBuilderForType().addRepeatedField(data, array.getRepeatedField(data, i)).build();
        return cell.setScalars(ScalarField.newBuilder().setField(kind, one)).build();
    }
}
