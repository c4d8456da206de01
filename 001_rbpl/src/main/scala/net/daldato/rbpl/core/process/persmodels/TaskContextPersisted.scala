/*
 * Holds a task's persisted context as a protobuf message with three fields: taskId is a plain
 * string (field 1), while resultId and transitionName (fields 2 and 3) are optional strings
 * carried on the wire as StringValue wrapper messages and turned into Scala strings by the
 * companion's type mappers. serializedSize computes and caches the encoded length, and writeTo
 * relies on it for each wrapper's length prefix. mergeFrom reads tags until end of input and
 * builds a new instance from the current values. The companion supplies descriptors, reflective
 * readers, field-number constants and lenses used to update nested copies.
 */
package net.daldato.rbpl.core.process.persmodels

@SerialVersionUID(0L)
final case class TaskContextPersisted(
    taskId: _root_.scala.Predef.String = "",
    resultId: _root_.scala.Option[_root_.scala.Predef.String] = _root_.scala.None,
    transitionName: _root_.scala.Option[_root_.scala.Predef.String] = _root_.scala.None
    ) extends com.trueaccord.scalapb.GeneratedMessage with com.trueaccord.scalapb.Message[TaskContextPersisted] with com.trueaccord.lenses.Updatable[TaskContextPersisted] {
    @transient
    private[this] var __serializedSizeCachedValue: _root_.scala.Int = 0
    private[this] def __computeSerializedValue(): _root_.scala.Int = {
      var __size = 0
      
      {
        val __value = taskId
        // An empty taskId is the proto3 default and is left out of the size, matching writeTo,
        // which also skips it.
        if (__value != "") {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeStringSize(1, __value)
        }
      };
      
      if (resultId.isDefined) {
        val __value = resultId.get
        // One tag byte ((2<<3)|2 = 18 fits in a byte), a varint length, then the wrapper body.
        // Example: resultId "ab" gives a wrapper of 1 tag + 1 length + 2 bytes = 4, so 1 + 1 + 4 =
        // 6 is added.
        __size += 1 + _root_.com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(__value).serializedSize) + net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(__value).serializedSize
      };
      if (transitionName.isDefined) {
        val __value = transitionName.get
        __size += 1 + _root_.com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(__value).serializedSize) + net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(__value).serializedSize
      };
      __size
    }
    final override def serializedSize: _root_.scala.Int = {
      // Reads the cache into a local once; concurrent callers may both compute, but they store the
      // same value, so the race only repeats work.
      var read = __serializedSizeCachedValue
      if (read == 0) {
        read = __computeSerializedValue()
        __serializedSizeCachedValue = read
      }
      read
    }
    def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
      {
        val __v = taskId
        if (__v != "") {
          // Field 1 is written only when non-empty, so the bytes agree with the length computed
          // above.
          _output__.writeString(1, __v)
        }
      };
      resultId.foreach { __v =>
        // Wire type 2 (length-delimited) is needed because the wrapper is an embedded message; its
        // length must precede the body or readers will mis-frame the following fields.
        _output__.writeTag(2, 2)
        _output__.writeUInt32NoTag(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(__v).serializedSize)
        net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(__v).writeTo(_output__)
      };
      transitionName.foreach { __v =>
        _output__.writeTag(3, 2)
        _output__.writeUInt32NoTag(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(__v).serializedSize)
        net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(__v).writeTo(_output__)
      };
    }
    /**
     * Starts from this instance's values, so parsing into a non-default instance merges: a
     * repeated field 1 overwrites, and fields 2 and 3 merge into the existing wrapper.
     */
    def mergeFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): net.daldato.rbpl.core.process.persmodels.TaskContextPersisted = {
      var __taskId = this.taskId
      var __resultId = this.resultId
      var __transitionName = this.transitionName
      var _done__ = false
      while (!_done__) {
        val _tag__ = _input__.readTag()
        _tag__ match {
          // Tag 0 means end of input (or of the enclosing length limit) and ends the loop.
          case 0 => _done__ = true
          // Tags encode (field << 3) | wire type: 10 is field 1, 18 is field 2, 26 is field 3, all
          // length-delimited.
          case 10 =>
            __taskId = _input__.readString()
          case 18 =>
            // Parses the nested wrapper on top of the existing value when one is set, otherwise on
            // top of the empty wrapper, and then maps it back to a string.
            __resultId = Some(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toCustom(_root_.com.trueaccord.scalapb.LiteParser.readMessage(_input__, __resultId.map(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(_)).getOrElse(_root_.com.google.protobuf.wrappers.StringValue.defaultInstance))))
          case 26 =>
            __transitionName = Some(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toCustom(_root_.com.trueaccord.scalapb.LiteParser.readMessage(_input__, __transitionName.map(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(_)).getOrElse(_root_.com.google.protobuf.wrappers.StringValue.defaultInstance))))
          // Fields with other numbers are skipped and not kept, so re-serializing this instance
          // drops them.
          case tag => _input__.skipField(tag)
        }
      }
      net.daldato.rbpl.core.process.persmodels.TaskContextPersisted(
          taskId = __taskId,
          resultId = __resultId,
          transitionName = __transitionName
      )
    }
    def withTaskId(__v: _root_.scala.Predef.String): TaskContextPersisted = copy(taskId = __v)
    /**
     * When resultId is unset, this returns whatever the type mapper makes from an empty wrapper
     * instead of failing.
     */
    def getResultId: _root_.scala.Predef.String = resultId.getOrElse(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toCustom(_root_.com.google.protobuf.wrappers.StringValue.defaultInstance))
    def clearResultId: TaskContextPersisted = copy(resultId = _root_.scala.None)
    def withResultId(__v: _root_.scala.Predef.String): TaskContextPersisted = copy(resultId = Some(__v))
    def getTransitionName: _root_.scala.Predef.String = transitionName.getOrElse(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toCustom(_root_.com.google.protobuf.wrappers.StringValue.defaultInstance))
    def clearTransitionName: TaskContextPersisted = copy(transitionName = _root_.scala.None)
    def withTransitionName(__v: _root_.scala.Predef.String): TaskContextPersisted = copy(transitionName = Some(__v))
    /**
     * Returns null for an empty taskId or an unset optional, and the wrapper message otherwise; a
     * field number other than 1 to 3 throws MatchError.
     */
    def getFieldByNumber(__fieldNumber: _root_.scala.Int): _root_.scala.Any = {
      (__fieldNumber: @_root_.scala.unchecked) match {
        case 1 => {
          val __t = taskId
          if (__t != "") __t else null
        }
        case 2 => resultId.map(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase).orNull
        case 3 => transitionName.map(net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase).orNull
      }
    }
    def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
      // Rejects descriptors from other message types by reference identity.
      _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)
      (__field.number: @_root_.scala.unchecked) match {
        // Unlike getFieldByNumber, taskId is always reported, even when empty.
        case 1 => _root_.scalapb.descriptors.PString(taskId)
        case 2 => resultId.map(__v => net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_resultId.toBase(__v).toPMessage).getOrElse(_root_.scalapb.descriptors.PEmpty)
        case 3 => transitionName.map(__v => net.daldato.rbpl.core.process.persmodels.TaskContextPersisted._typemapper_transitionName.toBase(__v).toPMessage).getOrElse(_root_.scalapb.descriptors.PEmpty)
      }
    }
    override def toString(): _root_.scala.Predef.String = _root_.com.trueaccord.scalapb.TextFormat.printToUnicodeString(this)
    def companion = net.daldato.rbpl.core.process.persmodels.TaskContextPersisted
}

object TaskContextPersisted extends com.trueaccord.scalapb.GeneratedMessageCompanion[net.daldato.rbpl.core.process.persmodels.TaskContextPersisted] {
  implicit def messageCompanion: com.trueaccord.scalapb.GeneratedMessageCompanion[net.daldato.rbpl.core.process.persmodels.TaskContextPersisted] = this
  def fromFieldsMap(__fieldsMap: scala.collection.immutable.Map[_root_.com.google.protobuf.Descriptors.FieldDescriptor, _root_.scala.Any]): net.daldato.rbpl.core.process.persmodels.TaskContextPersisted = {
    // Fields are then picked by position 0 to 2, which assumes the descriptor lists them in number
    // order 1, 2, 3.
    _root_.scala.Predef.require(__fieldsMap.keys.forall(_.getContainingType() == javaDescriptor), "FieldDescriptor does not match message type.")
    val __fields = javaDescriptor.getFields
    net.daldato.rbpl.core.process.persmodels.TaskContextPersisted(
      __fieldsMap.getOrElse(__fields.get(0), "").asInstanceOf[_root_.scala.Predef.String],
      __fieldsMap.get(__fields.get(1)).map(__p => _typemapper_resultId.toCustom(__p.asInstanceOf[_root_.com.google.protobuf.wrappers.StringValue])),
      __fieldsMap.get(__fields.get(2)).map(__p => _typemapper_transitionName.toCustom(__p.asInstanceOf[_root_.com.google.protobuf.wrappers.StringValue]))
    )
  }
  /**
   * A missing field yields "" for taskId and None for the optionals; any value that is not a
   * PMessage throws.
   */
  implicit def messageReads: _root_.scalapb.descriptors.Reads[net.daldato.rbpl.core.process.persmodels.TaskContextPersisted] = _root_.scalapb.descriptors.Reads{
    case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
      _root_.scala.Predef.require(__fieldsMap.keys.forall(_.containingMessage == scalaDescriptor), "FieldDescriptor does not match message type.")
      net.daldato.rbpl.core.process.persmodels.TaskContextPersisted(
        __fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).map(_.as[_root_.scala.Predef.String]).getOrElse(""),
        __fieldsMap.get(scalaDescriptor.findFieldByNumber(2).get).flatMap(_.as[_root_.scala.Option[_root_.com.google.protobuf.wrappers.StringValue]]).map(_typemapper_resultId.toCustom(_)),
        __fieldsMap.get(scalaDescriptor.findFieldByNumber(3).get).flatMap(_.as[_root_.scala.Option[_root_.com.google.protobuf.wrappers.StringValue]]).map(_typemapper_transitionName.toCustom(_))
      )
    case _ => throw new RuntimeException("Expected PMessage")
  }
  /**
   * This message is the third type (index 2) declared in the persmodels descriptor; the index must
   * change if the message order there changes.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = PersmodelsProto.javaDescriptor.getMessageTypes.get(2)
  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = PersmodelsProto.scalaDescriptor.messages(2)
  /**
   * Only fields 2 and 3 hold messages, both StringValue; any other number throws MatchError
   * instead of returning null.
   */
  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.com.trueaccord.scalapb.GeneratedMessageCompanion[_] = {
    var __out: _root_.com.trueaccord.scalapb.GeneratedMessageCompanion[_] = null
    __number match {
      case 2 => __out = com.google.protobuf.wrappers.StringValue
      case 3 => __out = com.google.protobuf.wrappers.StringValue
    }
    __out
  }
  lazy val nestedMessagesCompanions: Seq[_root_.com.trueaccord.scalapb.GeneratedMessageCompanion[_]] = Seq.empty
  /**
   * No field is an enum, so every call throws.
   */
  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.com.trueaccord.scalapb.GeneratedEnumCompanion[_] = throw new MatchError(__fieldNumber)
  /**
   * Instance with taskId "" and both optionals None, the same value that parsing empty input
   * yields.
   */
  lazy val defaultInstance = net.daldato.rbpl.core.process.persmodels.TaskContextPersisted(
  )
  implicit class TaskContextPersistedLens[UpperPB](_l: _root_.com.trueaccord.lenses.Lens[UpperPB, net.daldato.rbpl.core.process.persmodels.TaskContextPersisted]) extends _root_.com.trueaccord.lenses.ObjectLens[UpperPB, net.daldato.rbpl.core.process.persmodels.TaskContextPersisted](_l) {
    /**
     * Each accessor builds a lens that reads one field and rebuilds the message with copy.
     */
    def taskId: _root_.com.trueaccord.lenses.Lens[UpperPB, _root_.scala.Predef.String] = field(_.taskId)((c_, f_) => c_.copy(taskId = f_))
    /**
     * Reading goes through getResultId, and writing always stores Some, so this lens cannot clear
     * the field; use optionalResultId to set None.
     */
    def resultId: _root_.com.trueaccord.lenses.Lens[UpperPB, _root_.scala.Predef.String] = field(_.getResultId)((c_, f_) => c_.copy(resultId = Some(f_)))
    def optionalResultId: _root_.com.trueaccord.lenses.Lens[UpperPB, _root_.scala.Option[_root_.scala.Predef.String]] = field(_.resultId)((c_, f_) => c_.copy(resultId = f_))
    def transitionName: _root_.com.trueaccord.lenses.Lens[UpperPB, _root_.scala.Predef.String] = field(_.getTransitionName)((c_, f_) => c_.copy(transitionName = Some(f_)))
    def optionalTransitionName: _root_.com.trueaccord.lenses.Lens[UpperPB, _root_.scala.Option[_root_.scala.Predef.String]] = field(_.transitionName)((c_, f_) => c_.copy(transitionName = f_))
  }
  /**
   * Wire field numbers, which match the tags decoded in mergeFrom (field 1 → tag 10, and so on).
   */
  final val TASKID_FIELD_NUMBER = 1
  final val RESULTID_FIELD_NUMBER = 2
  final val TRANSITIONNAME_FIELD_NUMBER = 3
  /**
   * Type mapper resolved implicitly from scope when the object is initialized; both fields convert
   * between the StringValue wrapper and String.
   */
  @transient
  private val _typemapper_resultId: _root_.com.trueaccord.scalapb.TypeMapper[_root_.com.google.protobuf.wrappers.StringValue, _root_.scala.Predef.String] = implicitly[_root_.com.trueaccord.scalapb.TypeMapper[_root_.com.google.protobuf.wrappers.StringValue, _root_.scala.Predef.String]]
  @transient
  private val _typemapper_transitionName: _root_.com.trueaccord.scalapb.TypeMapper[_root_.com.google.protobuf.wrappers.StringValue, _root_.scala.Predef.String] = implicitly[_root_.com.trueaccord.scalapb.TypeMapper[_root_.com.google.protobuf.wrappers.StringValue, _root_.scala.Predef.String]]
}
